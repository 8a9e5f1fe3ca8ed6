/*
 * Registers for network-provider updates in the constructor and forwards each one to its
 * LocationProvider only while GPS is absent or has no fix. It keeps the last update for
 * refreshLocation and ignores status and enable changes.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class NetworkLocationListener
        implements
        LocationListener {
    LocationProvider provider;
    private LocationManager locationManager;
    private Context context;
    private Location lastLocation;

    public NetworkLocationListener(Context c, int freq, LocationProvider p) {

        this.provider = p;
        this.context = c;
        this.locationManager = (LocationManager) this.context
                .getSystemService(Context.LOCATION_SERVICE);
        // A minimum distance of 0 delivers updates by time alone, at least freq milliseconds
        // apart.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                freq, 0, this);
        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);



    }

    /**
     * Unlike the GPS listener, it applies no freshness or zero check and returns whatever is
     * cached, possibly null.
     */
    public Location refreshLocation() {

        this.lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return this.lastLocation;
    }

    public void stop() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location l) {
        // use network fixes only while gps has none
        if (provider.gpsListener == null || !provider.gpsListener.isFixed()) {
            provider.onLocation(l);
        }

        lastLocation = l;
    }

    @Override
    public void onProviderDisabled(String p) {

    }

    @Override
    public void onProviderEnabled(String p) {
    }

    @Override
    public void onStatusChanged(String p, int status, Bundle extras) {

    }
}
