// Stand-in for android-maps-utils' MarkerManager (the served AAR needs the unserved Maps SDK): groups a map's markers into collections.
package com.google.maps.android.collections;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lets several users share one map: each Collection adds and removes its own markers and gets
 * the clicks and drags of those markers. The manager takes the map's marker drag events; marker
 * clicks reach it through onMarkerClick from whoever holds the map's click listener.
 */
public class MarkerManager implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener {

    private final GoogleMap map;

    private final List<Collection> collections = new ArrayList<>();

    public MarkerManager(GoogleMap map) {
        this.map = map;
        map.setOnMarkerDragListener(this);
    }

    public Collection newCollection() {
        Collection collection = new Collection();
        collections.add(collection);
        return collection;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Collection collection = collectionOf(marker);
        return collection != null && collection.markerClickListener != null
                && collection.markerClickListener.onMarkerClick(marker);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        Collection collection = collectionOf(marker);
        if (collection != null && collection.markerDragListener != null) {
            collection.markerDragListener.onMarkerDragStart(marker);
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        Collection collection = collectionOf(marker);
        if (collection != null && collection.markerDragListener != null) {
            collection.markerDragListener.onMarkerDrag(marker);
        }
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        Collection collection = collectionOf(marker);
        if (collection != null && collection.markerDragListener != null) {
            collection.markerDragListener.onMarkerDragEnd(marker);
        }
    }

    private Collection collectionOf(Marker marker) {
        for (Collection collection : collections) {
            if (collection.markers.contains(marker)) {
                return collection;
            }
        }
        return null;
    }

    /**
     * The markers of one user of the map.
     */
    public class Collection {

        private final Set<Marker> markers = new HashSet<>();

        private GoogleMap.OnMarkerClickListener markerClickListener;

        private GoogleMap.OnMarkerDragListener markerDragListener;

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            markers.add(marker);
            return marker;
        }

        public boolean remove(Marker marker) {
            if (markers.remove(marker)) {
                marker.remove();
                return true;
            }
            return false;
        }

        public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            markerClickListener = listener;
        }

        public void setOnMarkerDragListener(GoogleMap.OnMarkerDragListener listener) {
            markerDragListener = listener;
        }
    }
}
