/*
 * Holds the app's static configuration, built once by static initializers when the class is first
 * loaded. It extends BaseApplication, so all process startup logic comes from there.
 */
package com.cylara.mobiaudit;

import android.Manifest;

import com.cylara.maj.view.BridgeFactory;
import com.cylara.maj.view.DefaultBridgeFactory;
import com.cylara.mobiaudit.activities.SurveyInboxFragment;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.model.SurveySortStrategy;
import com.cylara.mobiaudit.model.SurveySorter;

import java.util.Arrays;
import java.util.HashSet;

public class AppSettings extends BaseApplication {
    public final static CaptureAttachmentSettings defaultAttachmentSettings = new CaptureAttachmentSettings();

    static {
        // Default capture rules enable photo, image picking, audio recording and picking, video
        // recording, and third-party image and audio capture. They disable picking video and
        // third-party video recorders, and send captures to internal storage.
        defaultAttachmentSettings.allowTakingPhoto = true;
        defaultAttachmentSettings.allowPickingImage = true;
        defaultAttachmentSettings.allow3rdPartyImageCapture = true;
        defaultAttachmentSettings.allowRecordingAudio = true;
        defaultAttachmentSettings.allowPickingAudio = true;
        defaultAttachmentSettings.allow3rdPartyAudioRecorders = true;
        defaultAttachmentSettings.allowRecordingVideo = true;
        defaultAttachmentSettings.allowPickingVideo = false;
        defaultAttachmentSettings.allow3rdPartyVideoRecorders = false;
        defaultAttachmentSettings.captureToInternal = true;
    }

    public final static CaptureAttachmentSettings pickerOnlySettings = new CaptureAttachmentSettings();
    static {
        // Only allowPickingVideo is set here. Every other flag keeps whatever value
        // CaptureAttachmentSettings gives it on construction.
        pickerOnlySettings.allowPickingVideo = false;
    }

    public final static Class[] activityClasses = new Class[]{
            SurveyInboxFragment.class
    };

    static {
        new HashSet<>(Arrays.asList("en"));
        new HashSet<>(Arrays.asList("en"));
    }

    /**
     * Location and external-storage permissions are runtime permissions, so on Android 6.0 and
     * later the user must grant them while the app runs; being listed in the manifest is not
     * enough.
     */
    public final static String[] requiredPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Not final, unlike viewFactory, so the sort strategy can be swapped at runtime and every
     * reader of this field sees the replacement.
     */
    public static SurveySortStrategy dataModel = new SurveySorter();

    public static Class<MobiAudit> mainActivityClass = MobiAudit.class;
    public final static BridgeFactory viewFactory = new DefaultBridgeFactory();

}
