/*
 * Finishes an animated hide: when the fade-out ends, the map container is set to GONE and the
 * waiting callbackId gets an empty success result, so hide answers only after the animation.
 */
package com.cylara.maj.view.marker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideAnimationListener extends AnimatorListenerAdapter {

    final NativeMapBridge bridge;

    final int callbackId;

    HideAnimationListener(final NativeMapBridge bridge, int callbackId) {
        this.bridge = bridge;
        this.callbackId = callbackId;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        bridge.getContainer().setVisibility(View.GONE);
        bridge.sendResult(callbackId, null, null);
    }
}
