// Stand-in for the Google Maps SDK's UiSettings (play-services-maps is not served here): the map's control settings.
package com.google.android.gms.maps;

/**
 * Settings of the map's on-screen controls, from GoogleMap.getUiSettings().
 */
public final class UiSettings {

    private volatile boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
