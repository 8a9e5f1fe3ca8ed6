package com.cylara.mobiaudit.intent;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.files.ResourceUtils;

import java.io.File;
import java.util.List;

/**
 * Helpers for building chooser intent lists and FileProvider output URIs.
 */

public class IntentHelper {
	
	public static Intent relabelVideoRecorder(Intent videoRecorder) {
		// Relabels only when "title_activity_camera" is empty. It also leaves the intent alone
		// when the video record title is empty.
		if (!"".equals(ResourceUtils.getStringByName(BaseApplication.getAppContext(), "title_activity_camera"))) {
			return videoRecorder;
		}
		final String vrlabel = ResourceUtils.getStringByName(BaseApplication.getAppContext(), "title_activity_video_record");
		return ("".equals(vrlabel)) ? videoRecorder : relabel(videoRecorder, vrlabel);
	}
	
   /**
     * Wraps the intent in a LabeledIntent named after the given title, with "Video Recorder"
     * replaced by "Camera". The intent is returned unchanged if no activity resolves it.
     * */
    private static Intent relabel(Intent videoRecorder, String pVideoRecordName) {
        ResolveInfo vRInfo = BaseApplication.getAppContext().getPackageManager().resolveActivity(videoRecorder, 0);
        String recordName = pVideoRecordName;
        if (vRInfo != null) {
            if (recordName.contains("Video Recorder")) {
                recordName = recordName.replace("Video Recorder", "Camera");
            }
           
            // The chooser shows recordName with the icon of the resolved activity.
            videoRecorder = new LabeledIntent(videoRecorder, vRInfo.activityInfo.packageName, recordName, vRInfo.activityInfo.icon);
        }
        return videoRecorder;
    }
    
    /** Returns the FileProvider authority of this application. */
    public static String getFileProviderAuthority() {
        // Must match the authority declared for the FileProvider. getUriForFile rejects files
        // outside its configured paths.
        return BaseApplication.getAppContext().getPackageName() + ".provider";
    }
    
    /** 
     * Puts the output URI into the intent; from API 24 on it is converted to a FileProvider content URI.
     * */
    public static void putOutputUri(Intent intent, Uri outputUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File newFile = new File(outputUri.getPath());
            outputUri = FileProvider.getUriForFile(BaseApplication.getAppContext(), getFileProviderAuthority(), newFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
    }
    
    /** 
     * Adds one explicit intent per activity that handles the incoming intent. The app's own video
     * recorder and camera activities are relabeled.
     * */
    public static void addCameraAwareIntents(List<Intent> intentAppList, Intent incomingIntent) {
        final String camStringInSystem = "com.cylara.mobiaudit.videoRecorder.VideoRecorder";
        final String alternativeCamString = "com.cylara.mobiaudit.cameraActivity.CameraActivity";
        List<ResolveInfo> camCandidates = BaseApplication.getAppContext().getPackageManager()
            .queryIntentActivities(incomingIntent, 0);

        for (final ResolveInfo app : camCandidates) {
            final Intent targetIntent = new Intent();
            // Explicit component, so each entry targets exactly one activity. Categories and flags
            // of the incoming intent are not copied.
            targetIntent.setComponent(new ComponentName(app.activityInfo.packageName, app.activityInfo.name));
            targetIntent.setAction(incomingIntent.getAction());
            // setData and setType each clear the other, so both are set together.
            targetIntent.setDataAndType(incomingIntent.getData(), incomingIntent.getType());
            Bundle extras = incomingIntent.getExtras();
            // Extras are copied only when the bundle is non-empty.
            if (extras != null && extras.size() > 0) {
                targetIntent.putExtras(extras);
            }
            // Matched by fully qualified activity class name, whatever the package.
            if (camStringInSystem.equals(app.activityInfo.name) || alternativeCamString.equals(app.activityInfo.name) ) {
              intentAppList.add(relabelVideoRecorder(targetIntent));
            } else {
                intentAppList.add(targetIntent);
            }
        }
    }
    
    /** 
     * Adds one explicit intent per activity that handles the incoming intent, skipping the app's own
     * audio handler.
     * */
    public static void addIntentsSkippingAudio(List<Intent> intentAppList, Intent incomingIntent) {
        final String audioCandidate = "com.cylara.mobiaudit.audio.AudioHandler";
        List<ResolveInfo> appCandidates = BaseApplication.getAppContext().getPackageManager()
            .queryIntentActivities(incomingIntent, 0);
        for (final ResolveInfo app : appCandidates) {
            // Skips any activity with this class name, whatever its package.
            if (!audioCandidate.equals(app.activityInfo.name)) {
                final Intent targetIntent = new Intent();
                targetIntent.setComponent(new ComponentName(app.activityInfo.packageName, app.activityInfo.name));
                targetIntent.setAction(incomingIntent.getAction());
                targetIntent.setDataAndType(incomingIntent.getData(), incomingIntent.getType());
                Bundle extras = incomingIntent.getExtras();
                if (extras != null && extras.size() > 0) {
                    targetIntent.putExtras(extras);
                }
                intentAppList.add(targetIntent);
            }
        }
    }
}
