// Stand-in for android-maps-utils' Cluster (the served AAR needs the unserved Maps SDK): a group of nearby items.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/**
 * A group of ClusterItems shown as one marker at getPosition().
 */
public interface Cluster<T extends ClusterItem> {

    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
