/*
 * Runs as a foreground service whose only work is posting a silent ongoing notification while a
 * survey is being completed. onCreate creates the notification channel on Android 8 and later,
 * builds the notification on that channel id and calls startForeground. Tapping the notification
 * opens SurveyActivity with EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT set to true. Binding is not
 * supported, and start commands fall through to Service's default handling.
 */
package com.cylara.mobiaudit.survey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

public class HeartBeatService extends Service {

	private static final String CLASS_NAME = HeartBeatService.class.getName(); 
	
	
	private String getLocalizedString(String id) {
		return LocalizationManager.getInstance().lookup(id);
	}

	/**
	 * The channel id here must match the one given to the builder in onCreate. Creating a channel
	 * that already exists changes only its name and description.
	 */
	private void createSilentChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel notificationChannel = new NotificationChannel("MA_SURVEY_HEARTBEAT_SILENT", getLocalizedString("title_survey_completing_service"), importance);
			// A channel's sound is fixed once the channel exists, so silence has to be set here,
			// before the first creation.
			notificationChannel.setSound(null, null);
			notificationChannel.setDescription(getLocalizedString("title_survey_completing_service_sub"));
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	
    @Override
    public void onCreate() {
		// Must run before the notification is posted, because on Android 8 and later the channel
		// must exist for it to show.
		createSilentChannel();
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this, "MA_SURVEY_HEARTBEAT_SILENT");
		nBuilder.setSmallIcon(R.drawable.stat_completing);
		// Uses a timestamp of 0 instead of the posting time.
		nBuilder.setWhen(0);
		nBuilder.setSound(null);
		nBuilder.setContentTitle(getString(R.string.app_name) + ": " + getLocalizedString("R.string.title_survey_completing_service"));
        nBuilder.setContentText(getLocalizedString("R.string.title_survey_completing_service_sub"));
		
  		Intent resultIntent = new Intent(this, SurveyActivity.class);
  		resultIntent.putExtra("EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT", true);
		// With request code 0 and the same target, a later call reuses the existing PendingIntent
		// and replaces its extras.
		int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Android 12 and later require an explicit mutability flag.
			flag |= PendingIntent.FLAG_IMMUTABLE;
		}		
  		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, flag);
  		
  		nBuilder.setContentIntent(resultPendingIntent);
        
        Notification notification = nBuilder.build();
        // Puts the service in the foreground as soon as it is created. The id must be non-zero,
        // and the same id would be needed later to update this notification.
        startForeground(8465, notification);
        

        super.onCreate();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
}
