// Stand-in for the Google Maps SDK's LocationSource (play-services-maps is not served here): only its listener type is used.
package com.google.android.gms.maps;

import android.location.Location;

/**
 * A source of locations for the map's my-location layer.
 */
public interface LocationSource {

    /**
     * Receives each new location from a location source.
     */
    interface OnLocationChangedListener {

        void onLocationChanged(Location location);
    }
}
