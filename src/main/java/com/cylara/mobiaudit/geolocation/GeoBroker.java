/*
 * Routes device location to survey code and an embedded web page, preferring the Google Play
 * services fused provider and falling back to the platform GPS and network listeners. The
 * constructor builds the Play services client and the broadcast PendingIntents. start connects the
 * client, and onConnected then requests updates through pendingIntent, whose receiver passes each
 * fix back through onLocationChanged to success. If the connection fails, startLegacy creates one
 * LocationProvider under the key "vListener", and its listeners also call success. success drops
 * out-of-range coordinates, stores latestLocation and notifies up to three listeners. When
 * ShopperSettings reports European, start, startLegacy, stop and both location getters return
 * early.
 */
package com.cylara.mobiaudit.geolocation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource.OnLocationChangedListener;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.model.ShopperSettings;
import com.cylara.mobiaudit.survey.SurveyActivity;

import java.util.HashMap;

public class GeoBroker implements LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String V_LISTENER = "vListener";
    private static final String TAG = GeoBroker.class.getName();
    /**
     * Maps keys to running legacy providers; this class only uses the V_LISTENER key, and reads
     * and writes happen inside methods or blocks synchronized on this broker.
     */
    private HashMap<String, LocationProvider> geoListeners;
    /**
     * The three change listeners are called in field order by success for each fix that passes its
     * range check.
     */
    private OnLocationChangedListener changeListener;
    private OnLocationChangedListener changeListener2;
    private OnLocationChangedListener changeListenerLocationFixDialog;
    private boolean inSurvey;
    private WebView mWebView;
    /**
     * Request registered by onConnected; it is created there with defaults only if nothing was set
     * earlier through setmLocationRequest.
     */
    com.google.android.gms.location.LocationRequest mLocationRequest;
    /*receives location updates via broadcast*/
    PendingIntent pendingIntent;

    /*context*/
    public Context mCtx;

    /*play service api client*/
    private GoogleApiClient mGoogleApiClient = null;

    private PendingIntent pendingIntentSurveyProcess;


    /*holds the current survey activity*/
    private SurveyActivity surveyActivity = null;
    /**
     * Last fix accepted by success; it stays null until the first valid fix arrives.
     */
    public Location latestLocation;


    public GeoBroker(Context context) {
        super();
        mCtx = context;
        /*create an instance of the providers*/
        geoListeners = new HashMap<String, LocationProvider>();
        // If building the client throws VerifyError, mGoogleApiClient stays null, so start does
        // nothing while the two getters take their legacy branch.
        try {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);

            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            mGoogleApiClient = builder.build();
            /*create the intent to handle loc brodcasts*/
            final Intent intent = new Intent(BaseApplication.getAppContext(), LocatuionBroadcastReceiver.class);
            // Android 12 and later reject a PendingIntent without an explicit mutability flag.
            // FLAG_UPDATE_CURRENT reuses a matching existing intent and replaces its extras. It must
            // be mutable, or the fused provider cannot add the location to the broadcast.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                // This is the intent that onConnected registers and that start and stop remove, so
                // fused fixes arrive at LocatuionBroadcastReceiver.
                pendingIntent = PendingIntent.getBroadcast(BaseApplication.getAppContext(), 3456346, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(BaseApplication.getAppContext(), 3456346, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }



            /*survey processing pending intent*/

            final Intent intentSP = new Intent(BaseApplication.getAppContext(), LocationBroadcastReceiverSurveyProcess.class);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                pendingIntentSurveyProcess = PendingIntent.getBroadcast(BaseApplication.getAppContext(), 3456344, intentSP, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntentSurveyProcess = PendingIntent.getBroadcast(BaseApplication.getAppContext(), 3456344, intentSP, PendingIntent.FLAG_UPDATE_CURRENT);
            }

        } catch (VerifyError ver) {
            ver.printStackTrace();
        }
    }

    /**
     * Unregisters the provider's platform listeners and drops it from the map, so a later
     * startLegacy builds a fresh one; an unknown key is ignored.
     */
    private synchronized void stop(String p) {
        /*stop and remove the provider*/
        LocationProvider lp = geoListeners.get(p);
        if (lp != null) {
            lp.stop();
            geoListeners.remove(p);
        }
    }

    public void fail() {
        /*called by the providers*/

    }


    public OnLocationChangedListener getChangeListener() {
        return changeListener;
    }

    /**
     * Called from page script, it answers asynchronously by calling geo.gotCurrentPosition in the
     * WebView on the UI thread. setWebView and setActivity must be called first, otherwise it
     * returns without answering.
     */
    @JavascriptInterface
    public void getCurrentLocation() {

        if (mWebView == null)
            return;
        if (mCtx==null)
            return;
        if (surveyActivity==null)
            return;
        if (ShopperSettings.getInstance().isEuropean())
            return;

        surveyActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Location l = null;
                // Source order: a connected client gives the fused last location, a connecting
                // client gives no location, and otherwise the legacy provider is used and is
                // started on demand.
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    /*play services in use*/
                    l = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                } else if (mGoogleApiClient != null && mGoogleApiClient.isConnecting()) {
                    /*still connecting, no location yet*/

                } else {
                    /*legacy providers*/
                    synchronized (GeoBroker.this) {
                        LocationProvider gp = geoListeners.get(V_LISTENER);
                        /*start the legacy provider if it is not running*/
                        if (gp == null) {
                            startLegacy();
                            /*get provider again*/
                            gp = geoListeners.get(V_LISTENER);
                        }
                        l = gp.getLocation();
                    }
                }

                // With no fix the script receives six nulls followed by the current time in
                // milliseconds. With a fix it receives latitude, longitude, altitude, accuracy,
                // bearing, speed and the fix time, and a fix time of 0 is replaced by the current
                // time.
                String s = "null,null,null,null,null,null";
                if (l != null) {
                    s = l.getLatitude() + ","
                            + l.getLongitude() + ", " + l.getAltitude()
                            + "," + l.getAccuracy() + "," + l.getBearing()
                            + "," + l.getSpeed() + ","
                            + (l.getTime() == 0 ? System.currentTimeMillis()
                            : l.getTime());
                } else {
                    s += "," + System.currentTimeMillis();
                }


                /*pass to script*/
                mWebView.loadUrl("javascript:geo.gotCurrentPosition(" + s + ")");
            }
        });


    }

    /*version for native code to use*/
    public synchronized Location getCurrentLocationN() {

        // Uses the same source selection as getCurrentLocation but returns synchronously. It
        // treats exactly 0,0 as no fix, which also discards the blank Location that
        // LocationProvider.getLocation returns when neither listener has a cached position.
        if (mCtx==null)
            return null;
        if (ShopperSettings.getInstance().isEuropean())
            return null;

        Location l = null;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            /*play services in use*/
            l = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } else if (mGoogleApiClient != null && mGoogleApiClient.isConnecting()) {
            /*still connecting, no location yet*/

        } else {
            /*legacy providers*/
            LocationProvider gp = geoListeners.get(V_LISTENER);
            /*start the legacy provider if it is not running*/
            if (gp == null) {
                startLegacy();
                /*get provider again*/
                gp = geoListeners.get(V_LISTENER);
            }
            l = gp.getLocation();
        }

        if (l==null)
            return null;
        if(l.getLatitude() == 0.0 && l.getLongitude() == 0.0)
            return null;


        return l;


    }

    public LocationRequest getmLocationRequest() {
        return mLocationRequest;
    }

    public boolean isInSurvey() {
        return inSurvey;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        /*called when play services connect*/

        if (mLocationRequest == null) {
            // The default request asks for high accuracy every 3000 ms, at most once per 1000 ms,
            // with no minimum movement.
            LocationRequest r = LocationRequest.create();
            r.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            r.setInterval(3000L);
            r.setFastestInterval(1000L);
            r.setSmallestDisplacement(0.0f);
            mLocationRequest = r;
        }

        // Also reached from start with a null bundle, which re-registers the same intent with the
        // current mLocationRequest.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, pendingIntent);

    }

    /**
     * A failed Play services connection switches to the platform listeners.
     */
    @Override
    public void onConnectionFailed(ConnectionResult b) {
        /*called when play services fail to connect*/

        startLegacy();

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /*observer callback*/


    @Override
    public void onLocationChanged(Location location) {
        /*forward to the listeners*/
        success(location);
    }

    public void setActivity(SurveyActivity s) {
        surveyActivity = s;
    }

    public void setChangeListener(OnLocationChangedListener l) {
        changeListener = l;
    }

    public void setChangeListener2(OnLocationChangedListener l) {
        changeListener2 = l;
    }

    public void setChangeListenerLocationFixDialog(OnLocationChangedListener l) {
        changeListenerLocationFixDialog = l;
    }

    public void setInSurvey(boolean b) {
        this.inSurvey = b;
    }

    public void setWebView(WebView v) {
        mWebView = v;
    }

    public void setmLocationRequest(LocationRequest l) {
        mLocationRequest = l;
    }

    /**
     * If the client is already connected, updates are removed and requested again so that a
     * changed mLocationRequest takes effect. Otherwise connect runs asynchronously and the method
     * returns, leaving onConnected or onConnectionFailed to continue. The legacy path starts here
     * only if connect throws.
     */
    @JavascriptInterface
    public void start() {

        if (ShopperSettings.getInstance().isEuropean())
            return;

        if (mGoogleApiClient != null) {

            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, pendingIntent);
                onConnected(null);
            } else {
                try {
                    mGoogleApiClient.connect();
                    return;
                } catch (ExceptionInInitializerError e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                /*fall back to legacy*/
                startLegacy();
            }

        }
    }

    /**
     * Creates at most one provider, under V_LISTENER, with a 3000 ms interval; its constructor
     * registers the platform listeners at once, and repeated calls reuse it.
     */
    @JavascriptInterface
    public synchronized void startLegacy() {
        if (ShopperSettings.getInstance().isEuropean())
            return;

        //create the legacy provider once
        LocationProvider lp = geoListeners.get(V_LISTENER);
        if (lp == null) {
            lp = new LocationProvider(V_LISTENER, mCtx, 3000, this);
            geoListeners.put(V_LISTENER, lp);
        }
    }

    /**
     * Removes fused updates only while connected and always stops the legacy provider; the client
     * itself stays connected.
     */
    @JavascriptInterface
    public void stop() {
        if (ShopperSettings.getInstance().isEuropean())
            return;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,
                    pendingIntent);
        stop(V_LISTENER);
    }

    /**
     * Rejects null, a latitude outside -90..90 and a longitude outside -180..180, with the bounds
     * themselves accepted. For example, latitude 91.0 returns here and latestLocation keeps its
     * old value. Listeners run on the caller's thread.
     */
    public void success(Location l) {

        if ((l == null) ||
                (l.getLatitude() > 90.0) ||
                (l.getLatitude() < -90.0) ||
                (l.getLongitude() > 180.0) ||
                (l.getLongitude() < -180.0) ||
                (l == null)
                ) {
            return;
        }
        latestLocation = l;

        /*forward*/
        if (changeListener != null) {
            changeListener.onLocationChanged(l);
        }
        if (changeListener2 != null)
            changeListener2.onLocationChanged(l);

        if (changeListenerLocationFixDialog != null)
            changeListenerLocationFixDialog.onLocationChanged(l);


    }

}
