/*
 * Wraps the platform GPS provider for one LocationProvider. It registers for updates in the
 * constructor, forwards each update to the provider, and reports a disabled or out-of-service
 * provider as a failure. It also tracks whether a fix has been obtained, which
 * NetworkLocationListener reads to decide whether to pass network fixes on.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class GpsLocationListener
        implements
        LocationListener {
    private LocationProvider provider;
    private LocationManager locationManager;
    private Context context;
    private Location lastLocation;
    private boolean hasFix = false;
    /**
     * Creation time; refreshLocation counts a cached location as a fix only if it was recorded at
     * or after this time.
     */
    private long startTime;

    public GpsLocationListener(Context c, int freq, LocationProvider p) {

        this.provider = p;
        this.context = c;
        this.startTime = System.currentTimeMillis();
        this.locationManager = (LocationManager) this.context
                .getSystemService(Context.LOCATION_SERVICE);
        // Updates come at least freq milliseconds apart and only after 5 metres of movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                freq, 5, this);
        lastLocation = locationManager
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);

    }

    /**
     * Returns the cached location even when it does not count as a fix, so older positions still
     * reach LocationProvider.getLocation. Nothing here resets hasFix, so once set it stays true.
     */
    public Location refreshLocation() {

        this.lastLocation = locationManager
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // A last-known location recorded since this listener started counts as a fix unless both
        // coordinates are exactly zero.
        if ((lastLocation != null) && (lastLocation.getTime() >= startTime)
                && ((lastLocation.getLatitude() != 0d) || (lastLocation
                .getLongitude() != 0d))) {
            hasFix = true;
        }
        return this.lastLocation;
    }

    public boolean isFixed() {
        return hasFix;
    }

    public void stop() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location l) {
        // The first live update marks a fix, and from then on NetworkLocationListener stops
        // forwarding its own fixes.
        hasFix = true;
        lastLocation = l;
        provider.onLocation(l);
    }

    @Override
    public void onProviderDisabled(String p) {
        provider.notifyFailure();
    }

    @Override
    public void onProviderEnabled(String p) {
    }

    @Override
    public void onStatusChanged(String p, int status, Bundle extras) {
        if (status == android.location.LocationProvider.OUT_OF_SERVICE) {

            provider.notifyFailure();

        }
    }
}
