// Stand-in for the Google Maps SDK's GoogleMap (play-services-maps is not served here): keeps the camera and markers and draws them plainly.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map of a SupportMapFragment. It keeps the camera, the map type and the markers, answers
 * projection and camera calls from them, and draws a plain background with the markers on it (no
 * tiles). Camera changes are applied at once; the camera listeners are then called on the main
 * thread. A tap on a marker goes to the marker click listener (if it does not consume it, the
 * camera centres on the marker), a tap elsewhere to the map click listener, a long press on a
 * draggable marker starts a drag, a long press elsewhere goes to the map long click listener, and
 * a swipe pans the camera.
 */
public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final float MIN_ZOOM = 2.0f;

    private static final float MAX_ZOOM = 21.0f;

    /** Radius of the default pin drawn for a marker without an icon, in dp. */
    private static final float PIN_RADIUS_DP = 9.0f;

    private final View view;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final GestureDetector gestures;

    private final List<Marker> markers = new CopyOnWriteArrayList<>();

    private final UiSettings uiSettings = new UiSettings();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private volatile CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);

    private float minZoom = MIN_ZOOM;

    private float maxZoom = MAX_ZOOM;

    private int mapType = 1;

    private boolean myLocationEnabled;

    private boolean buildingsEnabled = true;

    private int nextMarkerId;

    private Marker draggedMarker;

    private boolean panning;

    private OnCameraChangeListener cameraChangeListener;

    private OnCameraIdleListener cameraIdleListener;

    private OnMapClickListener mapClickListener;

    private OnMapLongClickListener mapLongClickListener;

    private OnMarkerClickListener markerClickListener;

    private OnMarkerDragListener markerDragListener;

    GoogleMap(View view) {
        this.view = view;
        // Only taps, long presses and one-finger scrolls are handled. Unlike the SDK there is no
        // pinch or double-tap zoom, rotation or tilt, and uiSettings is never consulted, so no
        // gesture can be turned off through it.
        this.gestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longPress(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scroll(distanceX, distanceY);
                return true;
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.applyTo(camera));
    }

    /**
     * Moves like moveCamera: the stand-in has no animation.
     */
    public void animateCamera(CameraUpdate update) {
        setCamera(update.applyTo(camera));
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, minZoomPreference));
        if (maxZoom < minZoom) {
            maxZoom = minZoom;
        }
        setCamera(camera);
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoomPreference));
        if (minZoom > maxZoom) {
            minZoom = maxZoom;
        }
        setCamera(camera);
    }

    public Projection getProjection() {
        return new Projection(camera, viewWidth(), viewHeight(), density());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.postInvalidate();
    }

    public void setBuildingsEnabled(boolean enabled) {
        // The flag is only stored: this stub draws no 3D buildings whatever its value, unlike the
        // SDK.
        buildingsEnabled = enabled;
    }

    /**
     * As in the SDK, the my-location layer needs a location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        // Only the flag changes: no location dot or my-location button is drawn in this stub,
        // unlike the SDK's my-location layer.
        myLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker;
        synchronized (markers) {
            marker = new Marker("m" + nextMarkerId++, options, m -> {
                markers.remove(m);
                view.postInvalidate();
            });
        }
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.postInvalidate();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /**
     * Draws the map into a new bitmap the size of the view and hands it over on the main thread.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        mainHandler.post(() -> {
            int width = viewWidth();
            int height = viewHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap), width, height);
            callback.onSnapshotReady(bitmap);
        });
    }

    void draw(Canvas canvas, int width, int height) {
        // 2 satellite and 4 hybrid are dark, 3 terrain green, 0 none blank, 1 normal and others light.
        int background;
        switch (mapType) {
            case 0: background = Color.WHITE; break;
            case 2:
            case 4: background = Color.rgb(52, 64, 47); break;
            case 3: background = Color.rgb(221, 229, 204); break;
            default: background = Color.rgb(234, 230, 223); break;
        }
        canvas.drawColor(background);
        Projection projection = new Projection(camera, width, height, density());
        for (Marker marker : markers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = marker.getIconBitmap(view.getResources());
            RectF bounds = markerBounds(marker, icon, point);
            if (icon != null) {
                canvas.drawBitmap(icon, bounds.left, bounds.top, null);
            } else {
                paint.setColor(Color.rgb(219, 68, 55));
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, paint);
            }
        }
    }

    boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && draggedMarker != null) {
            // After a long press the gesture detector reports no scrolling, so drags are followed here.
            draggedMarker.setPosition(getProjection().fromScreen(event.getX(), event.getY()));
            if (markerDragListener != null) {
                markerDragListener.onMarkerDrag(draggedMarker);
            }
            view.postInvalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (draggedMarker != null) {
                Marker marker = draggedMarker;
                draggedMarker = null;
                if (markerDragListener != null) {
                    markerDragListener.onMarkerDragEnd(marker);
                }
            }
            if (panning) {
                panning = false;
                notifyCameraMoved();
            }
        }
        return handled;
    }

    private void tap(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                // When the listener does not consume the tap, the SDK centres the camera and also
                // opens the marker's info window; this stub only centres.
                animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(getProjection().fromScreen(x, y));
        }
    }

    private void longPress(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null && marker.isDraggable()) {
            draggedMarker = marker;
            if (markerDragListener != null) {
                markerDragListener.onMarkerDragStart(marker);
            }
        } else if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(getProjection().fromScreen(x, y));
        }
    }

    private void scroll(float distanceX, float distanceY) {
        // The finger moves the map, so the new centre lies opposite to the finger's movement.
        LatLng target = getProjection().fromScreen(viewWidth() / 2.0 + distanceX, viewHeight() / 2.0 + distanceY);
        camera = new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
        panning = true;
        view.postInvalidate();
    }

    /**
     * The topmost marker whose image covers the point, or null.
     */
    private Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Bitmap icon = marker.getIconBitmap(view.getResources());
            if (markerBounds(marker, icon, projection.toScreenLocation(marker.getPosition())).contains(x, y)) {
                return marker;
            }
        }
        return null;
    }

    private RectF markerBounds(Marker marker, Bitmap icon, Point point) {
        float width;
        float height;
        if (icon != null) {
            width = icon.getWidth();
            height = icon.getHeight();
        } else {
            width = height = 2 * PIN_RADIUS_DP * density();
        }
        float left = point.x - marker.getAnchorU() * width;
        float top = point.y - marker.getAnchorV() * height;
        return new RectF(left, top, left + width, top + height);
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        camera = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        view.postInvalidate();
        notifyCameraMoved();
    }

    private void notifyCameraMoved() {
        mainHandler.post(() -> {
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(camera);
            }
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /**
     * The view's size once laid out, before that the screen's.
     */
    private int viewWidth() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
    }

    private int viewHeight() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
    }
}
