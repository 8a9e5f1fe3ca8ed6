// Stand-in for the Google Maps SDK's MarkerOptions (play-services-maps is not served here): what GoogleMap.addMarker places.
package com.google.android.gms.maps.model;

/**
 * Position, image, anchor and drag flag of a marker to add. The anchor is the point of the image,
 * as fractions of its width and height, that sits on the position: by default the middle of the
 * bottom edge.
 */
public final class MarkerOptions {

    LatLng position;

    BitmapDescriptor icon;

    float anchorU = 0.5f;

    float anchorV = 1.0f;

    boolean draggable;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latLng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
        this.icon = iconDescriptor;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
