package com.cylara.mobiaudit.files;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Distances between points on the earth, in statute miles, measured on the WGS84 ellipsoid by
 * Location.distanceBetween.
 */
public class GeoUtils {

    /**
     * Metres in one mile, the same figure MobiAuditJSStuff uses to turn miles back into metres.
     */
    private static final double METERS_IN_MILE = 1609.34;

    public static double distanceBetween(LatLng from, LatLng to) {
        return miles(from.latitude, from.longitude, to.latitude, to.longitude);
    }

    public static double distanceBetweenLocations(Location from, Location to) {
        return miles(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
    }

    public static double distanceInMiles(Location from, LatLng to) {
        return miles(from.getLatitude(), from.getLongitude(), to.latitude, to.longitude);
    }

    private static double miles(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        float[] meters = new float[1];
        Location.distanceBetween(fromLatitude, fromLongitude, toLatitude, toLongitude, meters);
        return meters[0] / METERS_IN_MILE;
    }
}
