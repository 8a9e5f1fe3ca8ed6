/*
 * Runs a foreground service that logs device locations for the first active profile into a
 * GeoTrackingStore, started and stopped from anywhere through the application context. onCreate
 * posts the ongoing notification, loads the profile, opens the store and logs the current location
 * marked "S". onStartCommand then registers the service with the application's geoBroker, whose
 * callbacks reach onLocationChanged and are cut down to one logged location per nine minutes.
 * onDestroy logs a last location marked "F", closes the store and detaches from the broker.
 */
package com.cylara.mobiaudit.tracking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.LocationSource.OnLocationChangedListener;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.sql.GeoTrackingOpenHelper;
import com.cylara.mobiaudit.sql.GeoTrackingStore;

import java.util.ArrayList;
import java.util.Date;

public class GeoTrackingService extends Service implements OnLocationChangedListener {
    private Profile profile;
    private GeoTrackingStore tracker;
    /**
     * These are one-shot markers: the next logged location carries "S" after onCreate, or "F" once
     * onDestroy begins, and sendLocation then clears the flag.
     */
    private boolean startPending;
    private boolean stopPending;
    /**
     * Holds the time of the last location accepted by onLocationChanged. It is null until then, so
     * the first broker callback is always logged.
     */
    private Date lastLocationTime;

    private String translate(String key) {
        return LocalizationManager.getInstance().lookup(key);
    }


    private void createNotificationChannel2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel name reuses the tracking message with any "..." removed, and the sound
            // is cleared so notifications on this channel are silent.
            NotificationChannel channel = new NotificationChannel("MA_GEO_TRACKING_SILENT", translate("message_tracking_location").replace("...", ""),
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.setSound(null, null);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and only runs as a started service.
        return null;
    }

    private void sendLocation(Location location) {
        // With no profile or no open store nothing is logged, and any pending marker stays set.
        if(profile == null || tracker == null) {
            return;
        }

        String code = "";
        if(startPending) {
            startPending = false;
            code = "S";
        }

        // This is checked after startPending, so when both flags are set the location gets "F".
        if(stopPending) {
            stopPending = false;
            code = "F";
        }

        tracker.logLocation(location, code, null);
    }

    private void initTracker() {
        tracker = GeoTrackingOpenHelper.openGeoDatabase(this, profile);
    }

    private void loadProfile() {
        ProfileManager profileManager = ProfileManager.getInstance();
        ArrayList<Profile> profiles = profileManager.getActiveProfiles();

        if(profiles.size() > 0){
            profile = profiles.get(0);
            // initTracker opens the store with this password, so a missing one is created and the
            // profiles are saved before that call.
            if(profile.getGeoTrackingDBPassword() == null){
                profile.initGeoTrackingDBPassword();
                profileManager.saveProfiles();
            }
        }
    }

    public static void startTracking() {
        Context appCtx = BaseApplication.getAppContext();
        ContextCompat.startForegroundService(appCtx, new Intent(appCtx, GeoTrackingService.class));
    }

    public static void stopTracking() {
        Context appCtx = BaseApplication.getAppContext();
        appCtx.stopService(new Intent(appCtx, GeoTrackingService.class));
    }

    /**
     * Restarts tracking, so that it follows the first active profile after profiles changed.
     */
    public static void onProfilesChanged() {
        stopTracking();
        startTracking();
    }

    @Override
    public void onCreate() {
        // Started by startForegroundService, it goes to the foreground first, also when it stops
        // at once below. On Android O and later the channel must exist before startForeground
        // posts a notification on it.
        createNotificationChannel2();

        NotificationCompat.Builder notiBuilder =
                new NotificationCompat.Builder(this, "MA_GEO_TRACKING_SILENT")
                        .setSmallIcon(R.drawable.stat_geo_tracking)
                        .setWhen(0L)
                        .setSound((Uri)null)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(translate("message_tracking_location"));

        Notification note = notiBuilder.build();
        startForeground(5466, note);

        // Set before any early stop, and consumed as "S" by the location that
        // updateCurrentLocation logs at the end of this method.
        startPending = true;
        loadProfile();
        if(profile == null){
            stopSelf();
            return;
        }

        if(profile.isGeoTrackingIsStoped()){
            profile = null;
            stopSelf();
            return;
        }

        initTracker();
        if(tracker == null) {
            stopSelf();
            return;
        }

        updateCurrentLocation();

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The final location is logged with "F" before the store is closed below. The listener is
        // cleared before the broker stops, so no further callbacks reach this service.
        stopPending = true;
        updateCurrentLocation();

        if(tracker != null){
            tracker.close();
        }

        MobiAuditApplication app = (MobiAuditApplication) getApplication();
        app.geoBroker.setChangeListener2(null);
        app.geoBroker.stop();
        super.onDestroy();
    }

    private void updateCurrentLocation() {
        MobiAuditApplication app = (MobiAuditApplication) getApplication();
        Location location = app.geoBroker.getCurrentLocationN();
        sendLocation(location);
    }

    @Override
    public void onLocationChanged(Location location) {
        Date now = new Date();
        // 540000 ms is nine minutes. For example, with fixes at 0, 5 and 10 minutes, the first and
        // third are logged and the one at 5 minutes is dropped.
        if(lastLocationTime != null && now.getTime() - lastLocationTime.getTime() < 540000L) {
            // Ignore location changes less than 9 minutes apart.
            return;
        }

        lastLocationTime = now;
        sendLocation(location);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The broker is set up only when onCreate found an active, non-stopped profile. It asks
        // for high-accuracy fixes about every 5 minutes (300000 ms), at most every 30 seconds,
        // however little the device moved.
        if(profile != null) {
            MobiAuditApplication app = (MobiAuditApplication) getApplication();
            LocationRequest req = LocationRequest.create();
            req.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            req.setInterval(300000L);
            req.setFastestInterval(30000L);
            req.setSmallestDisplacement(0f);
            app.geoBroker.setmLocationRequest(req);
            app.geoBroker.setChangeListener2(this);
            app.geoBroker.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
