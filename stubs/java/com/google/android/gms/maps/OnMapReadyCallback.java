// Stand-in for the Google Maps SDK's OnMapReadyCallback (play-services-maps is not served here).
package com.google.android.gms.maps;

/**
 * Receives the GoogleMap of a SupportMapFragment once its view exists.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
