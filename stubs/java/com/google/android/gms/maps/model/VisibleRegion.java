// Stand-in for the Google Maps SDK's VisibleRegion (play-services-maps is not served here): the four corners of the view.
package com.google.android.gms.maps.model;

/**
 * The corners of the visible map: near is the bottom edge of the view, far the top edge.
 */
public final class VisibleRegion {

    public final LatLng nearLeft;

    public final LatLng nearRight;

    public final LatLng farLeft;

    public final LatLng farRight;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
    }
}
