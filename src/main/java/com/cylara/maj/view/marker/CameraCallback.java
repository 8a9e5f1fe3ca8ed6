/*
 * Answers a camera request by posting a CameraSnapshotTask to the main thread. compute itself
 * returns null, so the camera data reaches the caller only through the task's sendResult.
 */
package com.cylara.maj.view.marker;

import com.cylara.maj.view.bridge.StringComputation;

class CameraCallback extends StringComputation {

    final NativeMapBridge bridge;

    final int callbackId;

    CameraCallback(final NativeMapBridge bridge, int callbackId) {
        this.bridge = bridge;
        this.callbackId = callbackId;
    }

    @Override
    public String compute() {
        bridge.runOnMainThread(new CameraSnapshotTask(this));
        return null;
    }
}
