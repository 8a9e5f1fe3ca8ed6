/*
 * Holds one marker's position, title, snippet and draggable and groupable flags for the clustering
 * library. ClusterRenderer uses the snippet as its icon key and applies the draggable flag.
 */
package com.cylara.maj.view.marker;

import com.google.maps.android.clustering.ClusterItem;

import com.google.android.gms.maps.model.LatLng;

public class MapMarkerItem implements ClusterItem {
    /**
     * Position is the only field that can change after construction, through setPosition.
     */
    private LatLng position;
    private String title;
    private String snippet;
    private boolean draggable;
    private boolean groupable;

    public MapMarkerItem(LatLng position, String title, String snippet, boolean draggable, boolean groupable) {
        this.position = position;
        this.title = title;
        this.snippet = snippet;
        this.draggable = draggable;
        this.groupable = groupable;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    /**
     * Returns the same title value as getTitle.
     */
    public String getName() {
        return title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public boolean isGroupable() {
        return groupable;
    }
}
