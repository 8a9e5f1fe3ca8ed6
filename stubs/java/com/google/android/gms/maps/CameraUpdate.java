// Stand-in for the Google Maps SDK's CameraUpdate (play-services-maps is not served here): a camera move to apply.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A change of camera made by CameraUpdateFactory: a whole new camera, or a new target and/or
 * zoom that keep the rest of the current camera.
 */
public final class CameraUpdate {

    private final CameraPosition position;

    private final LatLng target;

    private final Float zoom;

    CameraUpdate(CameraPosition position, LatLng target, Float zoom) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition(target != null ? target : current.target,
                zoom != null ? zoom : current.zoom, current.tilt, current.bearing);
    }
}
