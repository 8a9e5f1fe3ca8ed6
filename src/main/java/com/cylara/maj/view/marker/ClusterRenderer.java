/*
 * Renders clustered map markers: each single marker gets the drawable whose key equals its
 * snippet, and each cluster is labelled with its exact item count. The key-to-drawable table is
 * static and is filled by the constructor, so getIconResId returns null for every key until one
 * renderer exists. Later constructions put the same entries again.
 */
package com.cylara.maj.view.marker;

import android.content.Context;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

public class ClusterRenderer extends DefaultClusterRenderer<MapMarkerItem> {

    // Marker snippet keys mapped to their drawable resources
    private static HashMap<String, Integer> ICON_IDS = new HashMap<String, Integer>();

    public ClusterRenderer(Context context, GoogleMap map, com.google.maps.android.clustering.ClusterManager clusterManager) {
        super(context, map, clusterManager);
        ICON_IDS.put("profile_active", R.drawable.profile_active);
        ICON_IDS.put("profile_deactived", R.drawable.profile_deactived);
        ICON_IDS.put("date_overdue", R.drawable.date_overdue);
        ICON_IDS.put("date_today", R.drawable.date_today);
        ICON_IDS.put("action_info", R.drawable.action_info);

        ICON_IDS.put("CurrentLocationMarker", R.drawable.mm_current_location);
        ICON_IDS.put("HomeMarker", R.drawable.mm_home);
        ICON_IDS.put("JobMarker", R.drawable.mm_job);
    }

    public static Integer getIconResId( String key) {
        return ICON_IDS.get(key);
    }

    @Override
    protected int getBucket(Cluster<MapMarkerItem> cluster) {
        // Using the raw size as the bucket makes every size its own bucket, so a cluster of 7
        // items shows "7" rather than a range.
        return cluster.getSize();
    }

    @Override
    protected String getClusterText(int bucket) {
        return String.valueOf(bucket);
    }

    @Override
    protected void onBeforeClusterItemRendered(MapMarkerItem item, MarkerOptions options) {
        Integer icon = null;
        icon = ICON_IDS.get(item.getSnippet());
        options.draggable(item.isDraggable());
        // With no matching key, or a null snippet, the options keep their existing icon.
        // Draggability is still applied.
        if ( icon!=null ) {
            options.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(icon.intValue()));
        }
    }
}
