/*
 * Groups the GPS and network listeners for GeoBroker's legacy path. The constructor creates a
 * listener only for providers the device reports. Updates flow from the listeners through
 * onLocation to GeoBroker.success, and failures flow through notifyFailure to fail. getLocation
 * prefers the GPS cache, then the network cache, then a blank location, and stop unregisters both
 * listeners.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationProvider {
    Context context;
    LocationManager locationManager;
    GeoBroker geoBroker;
    int interval;
    /**
     * NetworkLocationListener reads this field directly to check for a GPS fix.
     */
    GpsLocationListener gpsListener;
    NetworkLocationListener networkListener;

    LocationProvider(String tag, Context c, int i, GeoBroker w) {
        geoBroker = w;
        interval = i;
        context = c;
        gpsListener = null;
        networkListener = null;

        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // Check to see if we have a Gps provider and then make a listener for
        // it!

        if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
            gpsListener = new GpsLocationListener(context, interval, this);
        }
        if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
            networkListener = new NetworkLocationListener(context, interval, this);
        }
    }

    public void notifyFailure() {
        geoBroker.fail();
    }

    public void onLocation(Location l) {
        geoBroker.success(l);
    }

    /**
     * Never returns null. If neither cache holds a location, the result is a new network-provider
     * Location at latitude 0 and longitude 0, which getCurrentLocationN treats as no fix.
     */
    public Location getLocation() {
        Location l = null;
        if (gpsListener != null)
            l = gpsListener.refreshLocation();
        if (l == null && networkListener != null)
            l = networkListener.refreshLocation();
        if (l == null)
            l = new Location(LocationManager.NETWORK_PROVIDER);

        return l;
    }

    /**
     * Setting the fields to null makes a second call do nothing and lets getLocation skip the
     * stopped listeners.
     */
    void stop() {
        // kill the providers
        if (gpsListener != null) {
            gpsListener.stop();
            gpsListener = null;
        }
        if (networkListener != null) {
            networkListener.stop();
            networkListener = null;
        }

    }

}
