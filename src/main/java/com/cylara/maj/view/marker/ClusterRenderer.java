package com.cylara.maj.view.marker;

import android.content.Context;

import c.b.f.a.e.a_2;
import c.b.f.a.e.e.b_2;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.model.d_2;

import java.util.HashMap;

public class ClusterRenderer extends b_2<MapMarkerItem> {

    // Marker snippet keys mapped to their drawable resources
    private static HashMap<String, Integer> ICON_IDS = new HashMap<String, Integer>();

    /**
     * The table is static, so every new renderer writes the same eight keys again with identical
     * values.
     */
    public ClusterRenderer(Context context, c_2 map, c.b.f.a.e.c_2 clusterManager) {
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

    /**
     * Null for an unknown key, or before the first renderer has filled the table.
     */
    public static Integer getIconResId( String key) {
        return ICON_IDS.get(key);
    }

    @Override
    protected int a(a_2<MapMarkerItem> cluster) {
        return cluster.b();
    }

    @Override
    protected String a(int bucket) {
        // Bucket number as text, e.g. 12 becomes "12".
        return String.valueOf(bucket);
    }

    @Override
    protected void a(MapMarkerItem item, d_2 options) {
        Integer icon = null;
        // A null or unmatched snippet gives null, and no icon is set, but the draggable flag is
        // still applied.
        icon = ICON_IDS.get(item.getSnippet());
        options.a(item.isDraggable());
        if ( icon!=null ) {
            options.a(com.google.android.gms.maps.model.b_2.a(icon.intValue()));
        }
    }
}
