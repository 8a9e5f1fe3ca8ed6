/*
 * Turns incoming push messages into system notifications or hands them to an in-app bridge. Inbox
 * messages are dropped when the user preference is off. For an inactive profile, the handler
 * instead posts an unregister request in the background. Otherwise they become a notification
 * whose sound is throttled through the static lastNotificationTime. Other messages reach the
 * bridge held in listenerRef as a JSON payload from buildPayload, or become a profile notification
 * with an optional downloaded picture. Both notification kinds share one channel, created on
 * demand, but use distinct notification ids and pending-intent request codes.
 */
package com.cylara.mobiaudit.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonObject;

import com.NEWmobiAudit.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cylara.maj.view.notification.NotificationsBridge;
import com.cylara.mobiaudit.AppSettings;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.files.HttpRequest;
import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * Routes incoming messages. A message with getNotification() null that carries both survey keys
 * becomes a local new-survey notification. Every other message goes to dispatchToListener.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
	
	/**
	 * Uptime of the last inbox notification, static so every service instance in the process
	 * shares it; null until the first one.
	 */
	private static Long lastNotificationTime = null;
	
	private static final String INBOX_NOTIFICATION_CHANNEL = "MA_INBOX_NOTIFICATIONS";
	
	/**
	 * Public so a bridge can be registered from outside; held weakly so this static field does not
	 * keep it alive, and get() yields null once it is collected.
	 */
	public static WeakReference<NotificationsBridge> listenerRef;

	/**
	 * Does nothing below API 26, where channels don't exist and the builder's channel id is
	 * ignored. Creating a channel that already exists keeps its importance but updates name and
	 * description, so calling this before each notification is harmless and applies the current
	 * localized texts.
	 */
	private static void createInboxChannel(Context context, String channelId, String channelNameLocKey, String channelDescriptionLocKey)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = localize(channelNameLocKey);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(channelId, name, importance);
			String description = localize(channelDescriptionLocKey);
			channel.setDescription(description);
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
	
	/**
	 * Throws before any work when profileId is null. The picture is fetched synchronously on the
	 * calling thread; any failure, including an empty or malformed URL, is logged and the
	 * notification goes out without the big-picture style.
	 */
	public static void showProfileNotification(Context context, String profileId, String title, String message, String pictureCity, String payload){
		
		if(profileId == null)
			throw new RuntimeException("Missing profile_id!");
		
		createInboxChannel(context, INBOX_NOTIFICATION_CHANNEL, "title_settings_inbox_notification", "title_sub_settings_inbox_notification");
		
		if(title == null)
			title = "";
		
		Bitmap bmp = null;
		try {
			URL url = new URL(pictureCity);
			try (InputStream in = url.openStream()) {
				bmp = BitmapFactory.decodeStream(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, INBOX_NOTIFICATION_CHANNEL)
				.setSmallIcon(R.drawable.stat_new_survey);
		
		if(bmp != null) {
			NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
					.bigPicture(bmp);
			notification.setStyle(bigPictureStyle);
		}
		
		notification
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true);
		
		// Creates an explicit intent for an Activity in your app
    	Intent resultIntent = new Intent(context, AppSettings.mainActivityClass);
    	Bundle bundle = new Bundle();
    	bundle.putBoolean("EXTRAKEY_BACK_FROM_CUSTOM_NOTIFICATION", true);
    	bundle.putString("profile_id", profileId);
    	bundle.putString("EXTRA_KEY_NOTIFICATION_PAYLOAD", payload);
    	resultIntent.putExtras(bundle);

    	// Extras take no part in PendingIntent matching. With request code 5322 and
    	// FLAG_UPDATE_CURRENT, the newest profile notification's extras replace those in an
    	// existing profile pending intent for the same activity.
    	int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    	// Android 12 and later require an explicit mutability flag on every PendingIntent.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
    	        context,
    	        5322,
    	        resultIntent,
				flags
    	);
    	notification.setContentIntent(resultPendingIntent);
		
    	NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id makes each profile notification replace the previous one; the inbox path
		// posts under 5321, so the two kinds never replace each other.
		notificationManager.notify(5322, notification.build());
		
	}
	
	/**
	 * Used for inbox messages; the shared lastNotificationTime decides whether this one makes a
	 * sound.
	 */
	private void showNotification(String title, String message){
		
		createInboxChannel(this, INBOX_NOTIFICATION_CHANNEL, "title_settings_inbox_notification", "title_sub_settings_inbox_notification");
		
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this, INBOX_NOTIFICATION_CHANNEL)
			.setSmallIcon(R.drawable.stat_new_survey)
			.setContentTitle(title)
			.setContentText(message)
			.setAutoCancel(true);
		
		// play the sound at most once per minute
		Long now = SystemClock.uptimeMillis();
		if(lastNotificationTime == null || now-lastNotificationTime >= DateUtils.MINUTE_IN_MILLIS){
			notification.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioManager.STREAM_NOTIFICATION);
		}
		// The timestamp is updated even for silent notifications, so messages at 0, 30 and 70
		// seconds sound only at 0, as 70 s is just 40 s after 30 s. Uptime stops during deep
		// sleep, so time asleep doesn't count toward the minute.
		lastNotificationTime = now;
		
		// Creates an explicit intent for an Activity in your app
    	Intent resultIntent = new Intent(this, AppSettings.mainActivityClass);
    	Bundle bundle = new Bundle();
    	bundle.putBoolean("EXTRAKEY_BACK_FROM_NOTIFICATION", true);
    	resultIntent.putExtras(bundle);

    	int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
    	// Request code 0 differs from the profile path's 5322, so updating this intent's extras
    	// never touches the other pending intent.
    	PendingIntent resultPendingIntent = PendingIntent.getActivity(
    	        this,
    	        0,
    	        resultIntent,
				flags
    	);
    	notification.setContentIntent(resultPendingIntent);
		
    	NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(5321, notification.build());
	}
	
    private static String localize(String key){
    	return LocalizationManager.getInstance().lookup(key);
    }
    
    /**
     * Reached only when getNotification() is non-null; the whole message, converted by
     * buildPayload, travels as a JSON string in the intent extras.
     */
    private void showPushNotification(RemoteMessage remoteMessage){
		
		String profileId = remoteMessage.getData().get("profile_id");
		
		String image = null;
		if(remoteMessage.getNotification().getImageUrl() != null)
			image = remoteMessage.getNotification().getImageUrl().toString();
		else
			image = ""; // no picture is shown for an empty URL
		
		showProfileNotification(this, profileId, remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), image, buildPayload(remoteMessage).toString());
		
    }
    
    /**
     * The preference counts as enabled when never set. An unknown profile id, after reloading the
     * stored profiles, drops the message silently.
     */
    private void handleInboxMessage(RemoteMessage remoteMessage){
    	
    	boolean inboxNotificationsArePrefered = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).getBoolean("pref_inbox_notifications", true);
    	
    	if(!inboxNotificationsArePrefered){
	    	MobiAudit.onInboxNotificationsDisabled();
	    	return;
    	}
    	
    	String profileId = remoteMessage.getData().get("profile_id");
		
		ProfileManager profileManager = ProfileManager.getInstance();
		profileManager.loadProfiles();
		Profile profile = profileManager.getProfileById(profileId);
		
		if(profile == null)
			return;
		
		// an inactive profile unregisters itself from the notifications
		if(!profile.getActive()){
			// The unregister POST runs off the main thread and sends the profile's URL-encoded
			// username and password to its server. The response is not checked, and no
			// notification is shown for this message.
			AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					HttpRequest httpRequest = new HttpRequest();
					httpRequest.setUrl(String.format(Locale.US, "%s/mobiaudit/UnregisterNotification.asp", profile.getUrl()));
					httpRequest.setPostData(String.format(Locale.US, "username=%s&password=%s&application=1001", StringUtils.urlEncode(profile.getUsername()), StringUtils.urlEncode(profile.getPassword())));
					
					httpRequest.execute();
					
					return null;
				}
			};
			
			// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool
			// executor lets this run in parallel with other tasks.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
				at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				at.execute();
			
			return;
		}
		
		String title = remoteMessage.getData().get("survey_title");
		String branch = remoteMessage.getData().get("survey_location");
		
		// Null values become empty strings; the content text is always the title, " - ", then the
		// location.
		if(title == null)
			title = "";
		if(branch == null)
			branch = "";
		
		showNotification(getString(R.string.app_name)+": "+localize("R.string.message_gcm_new_surveys"), title+" - "+branch);
    }
    
    /**
     * Forwards to the bridge only when the message's profile is the active one and a bridge is
     * still alive. Otherwise it shows a system notification when getNotification() is non-null
     * and drops the message when getNotification() is null.
     */
    private void dispatchToListener(RemoteMessage remoteMessage){
    	
    	// Profiles are reloaded first so the lookup and the active-profile check see the stored
    	// state.
    	ProfileManager profileManager = ProfileManager.getInstance();
		profileManager.loadProfiles();
		String profileId = remoteMessage.getData().get("profile_id");
		
		Profile profile = profileManager.getProfileById(profileId);
		if(profile == null)
			return;
		
		Profile activeProfile = profileManager.getActiveProfile();
		boolean isActiveProfileNotification = false;
		if(activeProfile != null && profileId.equals(activeProfile.getId()))
			isActiveProfileNotification = true;
		
		NotificationsBridge bridge = null;
		if(listenerRef != null)
			bridge = listenerRef.get();
		
		// Delivery to the bridge takes precedence, so no system notification is posted even when
		// the message carries one.
		if(isActiveProfileNotification && bridge != null){
			bridge.onNotificationReceived(buildPayload(remoteMessage));
			return;
		}
		
		
		if(remoteMessage.getNotification() != null){
			// in this case we must show a notification
			showPushNotification(remoteMessage);
			return;
		}
		
		// nothing to do. ignore the notification...
    }
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		
		if(remoteMessage.getNotification() == null){ // this is not a push notification so check if it is an inbox message
			if(remoteMessage.getData().containsKey("survey_title") && remoteMessage.getData().containsKey("survey_location")) { // inbox messages carry both of these keys
				handleInboxMessage(remoteMessage);
				return;
			}
		}
		
		
		// Messages with a notification part land here even when they carry both survey keys, as do
		// data-only messages missing either key.
		dispatchToListener(remoteMessage);
		
	}
	
	/**
	 * Puts the message fields under fixed keys in jsonPayload. "image" is added only when present,
	 * and every entry of getData() is copied under "data".
	 */
	public JsonObject buildPayload(RemoteMessage remoteMessage){
		
		// Example: a data-only message with data {profile_id: "7"} yields message_id, from,
		// collapse_key and priority plus "data": {"profile_id": "7"}, with no title, body or
		// image.
		JsonObject jsonPayload = new JsonObject();
		
		RemoteMessage.Notification notification = remoteMessage.getNotification();
		if(notification != null){
			jsonPayload.addProperty("title", notification.getTitle());
			jsonPayload.addProperty("body", notification.getBody());
			if(notification.getImageUrl() != null)
				jsonPayload.addProperty("image", notification.getImageUrl().toString());
		}
		jsonPayload.addProperty("message_id", remoteMessage.getMessageId());
		jsonPayload.addProperty("from", remoteMessage.getFrom());
		jsonPayload.addProperty("collapse_key", remoteMessage.getCollapseKey());
		// Priority is stored as a JSON number, unlike the other fields.
		jsonPayload.addProperty("priority", Integer.valueOf(remoteMessage.getPriority()));
		JsonObject dataJsonPayload = new JsonObject();
		jsonPayload.add("data", dataJsonPayload);
		Map<String, String> data = remoteMessage.getData();
		
		
		for(Map.Entry<String, String> entry : data.entrySet())
			dataJsonPayload.addProperty(entry.getKey(), entry.getValue());
		
		return jsonPayload;
	}

}
