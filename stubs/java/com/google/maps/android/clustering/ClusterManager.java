// Stand-in for android-maps-utils' ClusterManager (the served AAR needs the unserved Maps SDK): groups nearby items and hands the groups to a renderer.
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the items and clusters them on cluster(): taking the items in the order they were added,
 * each item not yet in a cluster starts one at its own position, and every later free item whose
 * screen point lies inside the 100 dp square centred on it joins that cluster. The renderer then
 * shows the clusters. onCameraIdle clusters again when the zoom has changed. Clustering runs on
 * the calling thread.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /** Side of the square, in dp, within which items join a cluster. */
    private static final int MAX_DISTANCE_DP = 100;

    private final GoogleMap map;

    private final float density;

    private final MarkerManager markerManager;

    private final MarkerManager.Collection markers;

    private final MarkerManager.Collection clusterMarkers;

    private final Set<T> items = new LinkedHashSet<>();

    private ClusterRenderer<T> renderer;

    private CameraPosition previousCameraPosition;

    private OnClusterClickListener<T> onClusterClickListener;

    private OnClusterItemClickListener<T> onClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.density = context.getResources().getDisplayMetrics().density;
        this.markerManager = new MarkerManager(map);
        this.markers = markerManager.newCollection();
        this.clusterMarkers = markerManager.newCollection();
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    /**
     * The collection holding the markers of single items.
     */
    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    /**
     * The collection holding the markers of clusters.
     */
    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    public ClusterRenderer<T> getRenderer() {
        return renderer;
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer.onClustersChanged(new HashSet<Cluster<T>>());
        this.renderer = renderer;
        renderer.setOnClusterClickListener(onClusterClickListener);
        renderer.setOnClusterItemClickListener(onClusterItemClickListener);
        cluster();
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
        renderer.setOnClusterClickListener(listener);
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
        renderer.setOnClusterItemClickListener(listener);
    }

    /**
     * Adds the items; they show after the next cluster(). True when any was new.
     */
    public boolean addItems(Collection<T> newItems) {
        synchronized (items) {
            return items.addAll(newItems);
        }
    }

    /**
     * Removes the items; they go from the map with the next cluster(). True when any was there.
     */
    public boolean removeItems(Collection<T> oldItems) {
        synchronized (items) {
            return items.removeAll(oldItems);
        }
    }

    /**
     * Takes the item's current position for the next cluster(). False when it is not managed.
     */
    public boolean updateItem(T item) {
        synchronized (items) {
            if (!items.remove(item)) {
                return false;
            }
            return items.add(item);
        }
    }

    public void cluster() {
        List<T> pending;
        synchronized (items) {
            pending = new ArrayList<>(items);
        }
        Projection projection = map.getProjection();
        List<Point> points = new ArrayList<>();
        for (T item : pending) {
            points.add(projection.toScreenLocation(item.getPosition()));
        }
        float halfSpan = MAX_DISTANCE_DP * density / 2;
        boolean[] taken = new boolean[pending.size()];
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (int i = 0; i < pending.size(); i++) {
            if (taken[i]) {
                continue;
            }
            taken[i] = true;
            StaticCluster<T> cluster = new StaticCluster<>(pending.get(i).getPosition());
            cluster.items.add(pending.get(i));
            Point centre = points.get(i);
            for (int j = i + 1; j < pending.size(); j++) {
                Point point = points.get(j);
                if (!taken[j] && Math.abs(point.x - centre.x) <= halfSpan && Math.abs(point.y - centre.y) <= halfSpan) {
                    taken[j] = true;
                    cluster.items.add(pending.get(j));
                }
            }
            clusters.add(cluster);
        }
        renderer.onClustersChanged(clusters);
    }

    @Override
    public void onCameraIdle() {
        CameraPosition position = map.getCameraPosition();
        if (previousCameraPosition == null || previousCameraPosition.zoom != position.zoom) {
            previousCameraPosition = position;
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return markerManager.onMarkerClick(marker);
    }

    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {

        private final LatLng position;

        private final List<T> items = new ArrayList<>();

        StaticCluster(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
