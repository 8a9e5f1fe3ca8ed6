// Stand-in for android-maps-utils' DefaultClusterRenderer (the served AAR needs the unserved Maps SDK): one marker per item or per large cluster.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Shows a cluster of at least four items as one round marker labelled with
 * getClusterText(getBucket(cluster)), and the items of a smaller cluster as their own markers,
 * each set up by onBeforeClusterItemRendered. Every change of clusters replaces all markers at
 * once, without animation. Clicks on the markers go to the cluster and item click listeners.
 */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {

    private static final int MIN_CLUSTER_SIZE = 4;

    /** Diameter of a cluster marker, in dp. */
    private static final int CLUSTER_ICON_DP = 40;

    private final float density;

    private final ClusterManager<T> clusterManager;

    private final Map<Marker, T> itemsByMarker = new HashMap<>();

    private final Map<Marker, Cluster<T>> clustersByMarker = new HashMap<>();

    private final Map<String, BitmapDescriptor> iconsByText = new HashMap<>();

    private ClusterManager.OnClusterClickListener<T> clusterClickListener;

    private ClusterManager.OnClusterItemClickListener<T> itemClickListener;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.density = context.getResources().getDisplayMetrics().density;
        this.clusterManager = clusterManager;
        clusterManager.getMarkerCollection().setOnMarkerClickListener(marker ->
                itemClickListener != null && itemClickListener.onClusterItemClick(itemsByMarker.get(marker)));
        clusterManager.getClusterMarkerCollection().setOnMarkerClickListener(marker ->
                clusterClickListener != null && clusterClickListener.onClusterClick(clustersByMarker.get(marker)));
    }

    @Override
    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    @Override
    public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : itemsByMarker.keySet()) {
            clusterManager.getMarkerCollection().remove(marker);
        }
        for (Marker marker : clustersByMarker.keySet()) {
            clusterManager.getClusterMarkerCollection().remove(marker);
        }
        itemsByMarker.clear();
        clustersByMarker.clear();
        for (Cluster<T> cluster : clusters) {
            if (cluster.getSize() >= MIN_CLUSTER_SIZE) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition())
                        .icon(clusterIcon(getClusterText(getBucket(cluster)))).anchor(0.5f, 0.5f);
                clustersByMarker.put(clusterManager.getClusterMarkerCollection().addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    itemsByMarker.put(clusterManager.getMarkerCollection().addMarker(options), item);
                }
            }
        }
    }

    /**
     * The item shown by the marker, or null when the marker is not an item's.
     */
    public T getClusterItem(Marker marker) {
        return itemsByMarker.get(marker);
    }

    /**
     * The number a cluster marker stands for: here its size.
     */
    protected int getBucket(Cluster<T> cluster) {
        return cluster.getSize();
    }

    /**
     * The label of a cluster marker: here the bucket as a number.
     */
    protected String getClusterText(int bucket) {
        return String.valueOf(bucket);
    }

    /**
     * Sets up the marker of a single item before it is added; the position is already set.
     */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    private BitmapDescriptor clusterIcon(String text) {
        BitmapDescriptor icon = iconsByText.get(text);
        if (icon == null) {
            int size = Math.round(CLUSTER_ICON_DP * density);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(51, 153, 204));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(size * 0.4f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
            icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            iconsByText.put(text, icon);
        }
        return icon;
    }
}
