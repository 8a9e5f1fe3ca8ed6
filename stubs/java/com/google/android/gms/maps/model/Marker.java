// Stand-in for the Google Maps SDK's Marker (play-services-maps is not served here): a marker placed by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;

import java.util.function.Consumer;

/**
 * A marker on the stand-in map. The constructor, getIconBitmap and getAnchorU/V are not SDK API:
 * they are how the stand-in GoogleMap makes, draws and hit-tests its markers.
 */
public final class Marker {

    private final String id;

    private final Consumer<Marker> onRemove;

    private final BitmapDescriptor icon;

    private final float anchorU;

    private final float anchorV;

    private final boolean draggable;

    private volatile LatLng position;

    private Object tag;

    public Marker(String id, MarkerOptions options, Consumer<Marker> onRemove) {
        this.id = id;
        this.onRemove = onRemove;
        this.position = options.position;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.draggable = options.draggable;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latLng;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Takes the marker off its map. Removing it twice does nothing more.
     */
    public void remove() {
        onRemove.accept(this);
    }

    /**
     * The marker's image, or null for the map's default pin.
     */
    public Bitmap getIconBitmap(Resources resources) {
        return icon == null ? null : icon.getBitmap(resources);
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }
}
