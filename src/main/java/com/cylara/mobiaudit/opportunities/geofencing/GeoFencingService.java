/*
 * Runs as a foreground service that takes location updates from the application's geo broker and
 * alerts the user when an opportunity mailbox is closer than 3, in the distance units GeoUtils
 * returns. onStartCommand configures the broker and starts it with this service as the listener,
 * and onDestroy detaches the listener and stops the broker. Each accepted location either
 * refetches opportunities around it through OpportunitiesManager or scans the rows already loaded
 * for the nearest mailbox. onProfileUpdated rescans once the manager has no running tasks. Each
 * hit is posted under one notification id, so it replaces the previous one, and a static flag
 * shared with the delete receiver keeps a dismissed hit from coming back.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.LocationSource.OnLocationChangedListener;
import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.AppSettings;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.files.GeoUtils;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.opportunities.OpportunitiesManager;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class GeoFencingService extends Service implements OnLocationChangedListener, OpportunitiesManager.OpportunityListener {
    /**
     * This is static so the delete receiver can set it without a reference to the service. It goes
     * back to false only when a hit comes from a different profile or survey instance.
     */
    public static boolean         notificationDismissed = false;
	/**
	 * This is the position last used for a fetch or a scan. It is null until the first location
	 * arrives, and that forces the first fetch.
	 */
	Location lastLocation;
	/**
	 * This is the position the current opportunity list was fetched around. Moving more than 75
	 * away from it triggers a new fetch.
	 */
	Location fenceCenter;
	/**
	 * This is the wall-clock time of the last fetch. A fetch older than half a day is done again.
	 */
	private long lastFenceTime = 0;
	private OpportunitiesManager opportunityManager;
	/**
	 * Together with surveyInstanceId, this identifies the last notified mailbox, so a repeat hit
	 * can be told apart from a new one.
	 */
	private String profileId;
	private String surveyInstanceId;
	/**
	 * This is the mailbox last notified. Once the user is more than 3 away from it, its
	 * notification is cancelled.
	 */
	private MailboxRow nearestMailbox;

	/**
	 * This is the time of the last accepted location, used for the 25 second throttle.
	 */
	long lastUpdateTime = 0;
	
	/**
	 * This formats distances with at most two decimals, so for example 1.237 is shown as 1.24.
	 */
	DecimalFormat distanceFormat = new DecimalFormat("#.##");

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private String lookupString(String key) {
		return LocalizationManager.getInstance().lookup(key);
	}
	
	/**
	 * This removes the fence notification by the same id 12352 that showFenceNotification posts it
	 * under. The foreground notification, id 5465, stays.
	 */
	private void cancelNotification() {
        String ns = NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        mNotificationManager.cancel(12352);
	}
	
	/**
	 * maxDistance starts at 13, but the distance < 3 test is what lets a row in. For example, with
	 * distances 5, 2.4 and 1.1, the first is skipped, 2.4 is taken, and the loop ends holding the
	 * 1.1 row.
	 */
	private void checkNearbyMailboxes(Location location) {
		ArrayList<MailboxRow> mailboxes = opportunityManager.getAllRows();
		MailboxRow nearest = null;
		double maxDistance = 13;
		for (MailboxRow mailbox : mailboxes) {
			double distance = GeoUtils.distanceBetween(new LatLng(location.getLatitude(), location.getLongitude()), mailbox.getLatLng());
			if (distance < 3 && maxDistance > distance ) {
				nearest = mailbox;
				maxDistance = distance;
			}
		}
		if (nearest != null && maxDistance < 3 ) {
			// For the same profile and survey instance as the last hit, the notification is
			// reposted without sound and with the new distance, unless the user has dismissed it.
			if (nearest.getProfileId().equals(this.profileId) && nearest.getSurveyInstanceId().equals(this.surveyInstanceId)) {
				// the user dismissed the notification for this opportunity, don't show it again
				if (notificationDismissed) return;
				nearestMailbox = nearest;
				showFenceNotification(nearest,maxDistance,false);
				return;
			}
			// For a new opportunity, the code records it, clears the dismissed flag and posts the
			// alert with sound.
			this.profileId = nearest.getProfileId(); 
			this.surveyInstanceId = nearest.getSurveyInstanceId();
			nearestMailbox = nearest;
			notificationDismissed = false;
			showFenceNotification(nearest, maxDistance, true);
		}
	}

	private void showFenceNotification(MailboxRow mailboxRow, double distance, boolean withSound) {
		if (mailboxRow == null) return;
		String location = mailboxRow.getLocationName();
		// Html.fromHtml strips the markup from the location name. If the name is empty, the text
		// starts with a space and a newline, and trim below removes them.
		String nearby = Html.fromHtml(location == null ? "" : location) + " " + "\n" +
			lookupString("R.string.oppos_distance") + " " + distanceFormat.format(distance) + " " + lookupString("R.string.miles_short");		
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"MA_GEO_FENCING");
		builder.setSmallIcon(R.drawable.stat_oo_found);

		builder.setContentTitle(getString(R.string.app_name)+": "+lookupString("R.string.title_oppos_service_notification"));
		builder.setContentText(nearby.trim());
		
		// Only a new opportunity gets a sound and auto-cancel. Reposts for the same mailbox are
		// built without them.
		if (withSound) {
			builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, 5);
			builder.setAutoCancel(true);
		}
		

		// Tapping the notification opens the main activity, passing the mailbox coordinates and a
		// back-from-geofencing flag as extras.
		Intent resultIntent = new Intent(this, AppSettings.mainActivityClass);
        LatLng latLng = mailboxRow.getLatLng();
        Bundle extra = new Bundle();
		extra.putDouble("com.NEWmobiAudit.EXTRAKEY_GEO_LAT123", latLng.latitude);
		extra.putDouble("com.NEWmobiAudit.EXTRAKEY_GEO_LON432", latLng.longitude);
		extra.putBoolean("com.NEWmobiAudit.BACK_FROM_GEO_FENCING", true);
		resultIntent.putExtras(extra);

		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
		// 0, so a tap carries the latest mailbox. Android 12 and later require an explicit
		// mutability flag.
		int flags =
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
						? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
						: PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, flags);
        builder.setContentIntent(pendingIntent);

		// Swiping the notification away fires this broadcast, and the receiver then sets
		// notificationDismissed.
		Intent intent = new Intent(getApplicationContext(), GeoFencingNotificationDeletedBroadcastReceiver.class);
		int flags2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
		PendingIntent pending = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, flags2);
		builder.setDeleteIntent(pending);

		String                  ns                  = NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		// Reusing id 12352 replaces any earlier fence notification instead of stacking another
		// one.
		mNotificationManager.notify(12352, builder.build());
	}
	
	/**
	 * From Android O on, notifications need a channel. This one keeps the default sound, while
	 * createSilentChannel makes a muted one. Creating a channel that already exists does not reset
	 * changes the user has made to it.
	 */
	private void createAlertChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String                  soundChannelId = "MA_GEO_FENCING";
		    NotificationChannel soundChannel   = new NotificationChannel(soundChannelId,
		            this.lookupString("settings_geofence"), NotificationManager.IMPORTANCE_DEFAULT);
		    getSystemService(NotificationManager.class).createNotificationChannel(soundChannel);
		}
	}
	
	/**
	 * The fetch centre and time are recorded here, so later locations measure their distance and
	 * age against this fetch. The service also registers for the manager's callbacks before the
	 * refresh starts.
	 */
	private void startFenceLookup(Location location) {
		fenceCenter = location;
		lastFenceTime = System.currentTimeMillis();
		opportunityManager.setListener(this);
		opportunityManager.refreshOpportunities(new LatLng(location.getLatitude(), location.getLongitude()));
	}
	
	private void createSilentChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String                  soundChannelId = "MA_GEO_FENCING_SILENT";
		    NotificationChannel soundChannel   = new NotificationChannel(soundChannelId,
		            this.lookupString("settings_geofence"), NotificationManager.IMPORTANCE_DEFAULT);
		    // A null sound makes this channel silent; it is used for the permanent foreground
		    // notification.
		    soundChannel.setSound(null,null);
		    getSystemService(NotificationManager.class).createNotificationChannel(soundChannel);
		}
	}

	@Override
	public void onImageLoaded(String imageKey, Boolean loaded) {}

	@Override
	public void onCreate() {
		opportunityManager = OpportunitiesManager.getAltInstance();
		createAlertChannel();
		createSilentChannel();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"MA_GEO_FENCING_SILENT");
		builder.setSmallIcon(R.drawable.stat_geofencing);
		builder.setWhen(0L);

		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(lookupString("R.string.title_oppos_service_sub"));

		Intent resultIntent = new Intent(this, AppSettings.mainActivityClass);
		resultIntent.putExtra("com.NEWmobiAudit.BACK_FROM_GEO_FENCING", true);
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, flags);
        builder.setContentIntent(pendingIntent);

		Notification notification = builder.build();
		startForeground(5465, notification);
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The listener is cleared before the broker stops, so no more locations reach this
		// destroyed service.
		MobiAuditApplication app = (MobiAuditApplication) getApplication();
		app.geoBroker.setChangeListener2(null);
		app.geoBroker.stop();
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		updateGeoFencing(location);

	}
	
	/**
	 * A location arriving within 25 seconds of the last accepted one is dropped. For example, if
	 * the last was accepted at 100000 ms, a location at 120000 ms is ignored and one at 126000 ms
	 * is handled.
	 */
	private void updateGeoFencing(Location location) {
		long currentTime = System.currentTimeMillis();
		if (lastUpdateTime > 0 &&  currentTime - lastUpdateTime < 25000){
			// throttle down
			return;
		}
		lastUpdateTime = currentTime;
		// Moving more than 3 away from the notified mailbox cancels its notification, but
		// nearestMailbox stays set.
		if (nearestMailbox != null ) {
			double distance = GeoUtils.distanceBetween(new LatLng(location.getLatitude(), location.getLongitude()), nearestMailbox.getLatLng());
			if ( distance> 3) {
				cancelNotification();
			}
		}
        // if too long ago since last done refresh
        if (lastLocation == null || currentTime - lastFenceTime > AlarmManager.INTERVAL_HALF_DAY
				|| GeoUtils.distanceBetweenLocations(location, fenceCenter) > 75 ) {
           // This is set before the fetch so that onProfileUpdated, which scans at lastLocation,
           // sees this position.
           lastLocation = location;                 
           startFenceLookup(location);
		   return;
        }
        double distance = GeoUtils.distanceBetweenLocations(location, lastLocation);
        // A scan runs only after moving more than 0.01 from the last scanned position, which then
        // becomes the new reference.
        if (distance > 0.01) {
           lastLocation = location;
		   checkNearbyMailboxes(lastLocation);
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start reconfigures the broker: updates about every 3 minutes, no more often than
		// once a minute, and only after a move of at least 10 metres.
		MobiAuditApplication app = (MobiAuditApplication) getApplication();
		LocationRequest mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(102);
        mLocationRequest.setInterval(180000L);
        mLocationRequest.setFastestInterval(60000L);
        mLocationRequest.setSmallestDisplacement(10.0F);
		app.geoBroker.setmLocationRequest(mLocationRequest);
		app.geoBroker.setChangeListener2(this);
		app.geoBroker.start();
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onProfileUpdated(Profile profile) {
        // The rescan is skipped while the manager still has tasks running.
        if (!opportunityManager.hasRunningTasks()) {
		   this.checkNearbyMailboxes(lastLocation);
        }
	}

	@Override
	public void onProfileCleared(String profileId) {
	}
}
