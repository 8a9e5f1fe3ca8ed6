// Stand-in for the Google Maps SDK's MapsInitializer (play-services-maps is not served here).
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * The SDK loads its renderer here. The stand-in draws with android.graphics and has nothing to
 * load, so initialising always succeeds.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        return ConnectionResult.SUCCESS;
    }
}
