package com.cylara.maj.view.marker;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.f_2;

/**
 * Reads the camera on the main thread and sends one JSON result: target, zoom, bearing, tilt and
 * the four visibleRegion corners. Any failure, such as no map having been created yet, is sent as
 * an error instead.
 */
class CameraSnapshotTask implements Runnable {

    final CameraCallback callback;

    CameraSnapshotTask(CameraCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            CameraPosition position = callback.bridge.map.b();
            f_2 visibleRegion = callback.bridge.map.d().a();
            c.b.e.o data = new c.b.e.o();

            // Target
            c.b.e.o latLng = callback.bridge.latLngToJson(position.b);
            data.a("target", latLng);

            data.a("zoom", new c.b.e.r(position.c));
            data.a("bearing", new c.b.e.r(position.e));
            data.a("tilt", new c.b.e.r(position.d));

            // Create visible region object
            c.b.e.o visibleRegionData = new c.b.e.o();
            data.a("visibleRegion", visibleRegionData);

            // Add farLeft, farRight, nearLeft, nearRight latlng objects
            visibleRegionData.a("farLeft", callback.bridge.latLngToJson(visibleRegion.d));
            visibleRegionData.a("farRight", callback.bridge.latLngToJson(visibleRegion.e));
            visibleRegionData.a("nearLeft", callback.bridge.latLngToJson(visibleRegion.b));
            visibleRegionData.a("nearRight", callback.bridge.latLngToJson(visibleRegion.c));

            // Serialize the data object to a JSON string
            String jsonString = data.toString();

            // Send the JSON string to callback
            callback.bridge.sendResult(callback.callbackId, null, jsonString);
        } catch (Exception e) {
            callback.bridge.sendResult(callback.callbackId, e, null);
        }
    }
}
