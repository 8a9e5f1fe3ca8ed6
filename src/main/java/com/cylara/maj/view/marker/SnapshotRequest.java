package com.cylara.maj.view.marker;

import com.cylara.maj.view.bridge.StringComputation;

/**
 * The takeSnapshot task. MapSnapshotCallback reaches the bridge through mapBridge when the snapshot
 * is ready.
 */
abstract class SnapshotRequest extends StringComputation {

    final NativeMapBridge mapBridge;

    SnapshotRequest(final NativeMapBridge mapBridge) {
        this.mapBridge = mapBridge;
    }
}
