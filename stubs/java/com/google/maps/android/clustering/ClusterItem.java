// Stand-in for android-maps-utils' ClusterItem (the served AAR needs the unserved Maps SDK): an item the ClusterManager groups.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * An item on the map that ClusterManager may group with its neighbours.
 */
public interface ClusterItem {

    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
