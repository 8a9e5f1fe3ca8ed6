package com.cylara.mobiaudit.survey;

import android.location.Location;

/**
 * Answer of getDistanceFromCurrentLocation: the current position, the distance to the store in
 * meters, and a status (0 ok, -1 store location unknown, -2 current location unknown).
 */
public class LocationWithDistance {

    private Position location;
    private double distance;
    private int status;

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setLocation(Location location) {
        this.location = new Position(location);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The position fields, with the names MobiAuditJSStuff.locationToJSON uses.
     */
    private static class Position {
        private final double latitude;
        private final double longitude;
        private final float accuracy;
        private final long timestamp;

        Position(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();
            timestamp = location.getTime();
        }
    }
}
