/*
 * Reads the map's current camera and visible region on the thread CameraCallback posts it to, and
 * reports them under the caller's callbackId as one JSON string. The result holds target, zoom,
 * bearing and tilt, plus a visibleRegion object whose four corners are latitude/longitude objects
 * built by latLngToJson. Any exception while reading or building is sent as the error with no
 * data, so a map that initMap has not yet set still gets an answer.
 */
package com.cylara.maj.view.marker;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.VisibleRegion;

class CameraSnapshotTask implements Runnable {

    final CameraCallback callback;

    CameraSnapshotTask(CameraCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            CameraPosition position = callback.bridge.map.getCameraPosition();
            VisibleRegion visibleRegion = callback.bridge.map.getProjection().getVisibleRegion();
            com.google.gson.JsonObject data = new com.google.gson.JsonObject();

            // Target
            com.google.gson.JsonObject latLng = callback.bridge.latLngToJson(position.target);
            data.add("target", latLng);

            data.add("zoom", new com.google.gson.JsonPrimitive(position.zoom));
            data.add("bearing", new com.google.gson.JsonPrimitive(position.bearing));
            data.add("tilt", new com.google.gson.JsonPrimitive(position.tilt));

            // Create visible region object
            com.google.gson.JsonObject visibleRegionData = new com.google.gson.JsonObject();
            // The region object is added before it is filled; the corners put in below still
            // appear in data because the same object is stored.
            data.add("visibleRegion", visibleRegionData);

            // Add farLeft, farRight, nearLeft, nearRight latlng objects
            visibleRegionData.add("farLeft", callback.bridge.latLngToJson(visibleRegion.farLeft));
            visibleRegionData.add("farRight", callback.bridge.latLngToJson(visibleRegion.farRight));
            visibleRegionData.add("nearLeft", callback.bridge.latLngToJson(visibleRegion.nearLeft));
            visibleRegionData.add("nearRight", callback.bridge.latLngToJson(visibleRegion.nearRight));

            // Serialize the data object to a JSON string
            String jsonString = data.toString();

            // Send the JSON string to callback
            callback.bridge.sendResult(callback.callbackId, null, jsonString);
        } catch (Exception e) {
            callback.bridge.sendResult(callback.callbackId, e, null);
        }
    }
}
