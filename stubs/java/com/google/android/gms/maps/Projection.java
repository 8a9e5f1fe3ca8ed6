// Stand-in for the Google Maps SDK's Projection (play-services-maps is not served here): Web Mercator math for one camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between map points and screen pixels for the camera and view size it was taken with.
 * The world is a square of 256 dp at zoom 0 that doubles with each zoom level, with the camera
 * target at the centre of the view. Tilt and bearing are not applied.
 */
public final class Projection {

    private final CameraPosition camera;

    private final int width;

    private final int height;

    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double x = worldX(location) - worldX(camera.target) + width / 2.0;
        double y = worldY(location) - worldY(camera.target) + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreen(0, height), fromScreen(width, height), fromScreen(0, 0), fromScreen(width, 0));
    }

    /**
     * The map point under a screen pixel.
     */
    LatLng fromScreen(double screenX, double screenY) {
        double x = screenX - width / 2.0 + worldX(camera.target);
        double y = screenY - height / 2.0 + worldY(camera.target);
        double longitude = (x / worldSize - 0.5) * 360.0;
        double n = Math.PI - 2.0 * Math.PI * y / worldSize;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }

    private double worldX(LatLng latLng) {
        return (latLng.longitude / 360.0 + 0.5) * worldSize;
    }

    private double worldY(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
