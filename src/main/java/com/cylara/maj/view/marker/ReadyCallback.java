/*
 * Once the map is ready, initialises the task's native map at the stored zoom and then reports
 * completion under callbackId.
 */
package com.cylara.maj.view.marker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

class ReadyCallback implements OnMapReadyCallback
{
    final NativeMapBridge.MapInitTask task;
    final Double zoom;
    final int callbackId;

    ReadyCallback(NativeMapBridge.MapInitTask t, Double z, int callbackId) {
        task = t;
        zoom = z;
        this.callbackId = callbackId;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        task.nativeMap.initMap(map, zoom);
        // Sent only after initMap returns, so the caller sees a configured map.
        task.nativeMap.sendResult(callbackId, null, null);
    }
}
