/*
 * Runs one survey inside a WebView and connects it to native device features. onCreate reads the
 * survey and profile ids from the intent extras, finds the survey through InboxManager, registers
 * four JavaScript bridges and loads either the OSM page or the legacy page, depending on the
 * survey's generation version. The page asks for native features by handing over JavaScript
 * callback strings, which are kept in fields. When a picker, scanner, capture helper or child
 * activity reports back, mainly through onActivityResult, the matching string is filled with
 * String.format and run through evaluateScript. The lifecycle methods keep the survey's active and
 * total time, the heartbeat service, the wake lock, the location broker and the rotation sensor in
 * step with visibility. They also record the open survey in SurveyNotClosedStore, so a later
 * launch can detect a survey that was never properly closed.
 */
package com.cylara.mobiaudit.survey;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.AppSettings;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.barcodeScanner.SimpleScannerActivity;
import com.cylara.mobiaudit.barcodeScanner.ZxingScannerActivity;
import com.cylara.mobiaudit.biometricPromptLockScreen.BiometricPromptLockScreen;
import com.cylara.mobiaudit.common.DatePickerDialogFragment;
import com.cylara.mobiaudit.common.MessageDialogFragment;
import com.cylara.mobiaudit.common.ProgressDialogFragment;
import com.cylara.mobiaudit.common.TimePickerDialogFragment;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.dao.view.GetAccurateLocationFixDialog;
import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SessionTracker;
import com.cylara.mobiaudit.model.ShopperSettings;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.model.surveyNotClosedDetection.SurveyNotClosedStore;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;
import com.cylara.mobiaudit.permissions.OnPermissionsDenied;
import com.cylara.mobiaudit.permissions.OnPermissionsGranted;
import com.cylara.mobiaudit.permissions.PermissionRequester;
import com.cylara.mobiaudit.quotas.QuotasJSStuff;
import com.cylara.mobiaudit.sql.RawDataOpenHelper;
import com.cylara.mobiaudit.sql.ResourceTableStore;
import com.cylara.mobiaudit.sync.SyncManager;

import java.util.ArrayDeque;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the listener for date, time, cancel, click, location, sensor and
 * location-fix-closed events, so dialogs and the geo broker are configured with this activity as
 * their receiver.
 */
@SuppressLint("SetJavaScriptEnabled")
public class SurveyActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        DialogInterface.OnCancelListener, com.google.android.gms.maps.LocationSource.OnLocationChangedListener, View.OnClickListener, SensorEventListener,
        GetAccurateLocationFixDialog.LocationFixDialogClosedListenner {

    /**
     * The volume key callback.
     */
    public String volumeKeyCallback = "";

    /**
     * The on swipe left callback.
     */
    public String onSwipeLeftCallback;

    /**
     * The on swipe right callback.
     */
    public String onSwipeRightCallback;

    /**
     * The on date picker callback.
     */
    private String datePickerCallback;

    /**
     * The time picker callback.
     */
    private String timePickerCallback;

    /**
     * The back button callback.
     */
    String backButtonCallback;

    /**
     * The on orientation change callback.
     */
    String orientationChangeCallback;

    /**
     * The on text box callback.
     */
    protected String textBoxCallback;

    /**
     * The scan bar code callback.
     */
    public String scanBarCodeCallback;

    /**
     * The Constant TAG.
     */
    protected static final String TAG = SurveyActivity.class.getName();

    /**
     * Static, so it is shared across instances. onCreate resets it to null, onPause stops it
     * unless recordingPaused is set, and onResume calls startNextRecording on it whenever it is
     * non-null.
     */
    public static AudioRecorder activeRecorder;

    /**
     * The wake lock.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * The survey.
     */
    public Survey survey;

    /**
     * The profile id.
     */
    String profileId;

    /**
     * The proto id.
     */
    String protoId;

    /**
     * The web view.
     */
    WebView webView;

    /**
     * The js interface.
     */
    private MobiAuditJSStuff jsInterface;

    /**
     * The quotas js interface.
     */
    private QuotasJSStuff quotasJsInterface;

    /**
     * The image capture helper.
     */
    ImageVideoCaptureHelper imageHelper;

    /**
     * The audio helper.
     */
    AudioAttachment audioHelper;

    /**
     * The sensor manager.
     */
    private SensorManager sensorManager;

    /**
     * The rotation sensor.
     */
    private Sensor rotationSensor;

    /**
     * The last sensor time.
     */
    private long lastSensorTime = 0;

    /** The Constant surveyRunning. */
    public static boolean surveyRunning = false;

    /**
     * The practice mode.
     */
    private boolean practiceMode;

    /**
     * The alert title.
     */
    private String alertTitle;

    /**
     * The alert button text.
     */
    private String alertButtonText;

    /**
     * True if it's in its onDestroy() method.
     */
    public boolean destroyed;

    /**
     * True if the startup time should not be logged on the next pause.
     */
    private boolean skipStartupLog;

    /**
     * The pass through parameter value.
     */
    private String extraParam;

    /** The scan bar code mode. */
    private String scanBarCodeMode = "";

    /**
     * Only read and reset in onStop.
     */
    private boolean stopPending;

    /**
     * Static reference that finish() sets to null while it tears down the WebView.
     */
    public static SurveyActivity currentActivity;

    /**
     * Read from EXTRAKEY_SURVEY_ID in onCreate and used together with profileId to find the survey
     * in the profile's inbox.
     */
    String surveyId;

    /**
     * Both requesters are built in onCreate. onActivityResult, onRequestPermissionsResult and
     * onResume forward to them unconditionally, so they must exist before any of those callbacks
     * run.
     */
    public PermissionRequester audioPermissions;
    public PermissionRequester cameraPermissions;

    /**
     * One validator is shared by the image and audio helpers. onResume asks it to show any error
     * it is holding back.
     */
    private FilenameValidator validator;

    /**
     * When true, onPause leaves the active recorder running. onResume resets it to false on every
     * return to the foreground.
     */
    protected boolean recordingPaused = false;

    /**
     * Set for an instance launched with EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT. That instance
     * finishes at once, and its onPause and onDestroy skip the heartbeat start, the page pause
     * hook and onEmergencyDestroy.
     */
    boolean returnedFromHeartbeat = false;
    /**
     * The last orientation written to SessionTracker. A new reading is dropped when all four of
     * its components stay within 0.05 of this one.
     */
    private MobiAuditJSStuff.AxisAngle lastAngle;

    /**
     * Holds the text returned by the text box activity. The page's callback is rewritten to call
     * MobiAudit.getCommentReturnValue(), so it does not receive the text inline.
     */
    public String commentValue;

    /** True while the text box activity is open. */
    public boolean textBoxOpen;

    /** True once the survey has been loaded. */
    public boolean surveyLoaded;

    /** True once the survey page asked to finish. */
    public boolean finishedFlag;

    /**
     * Null while no location fix is pending. It is cleared right after its callback runs, and it
     * is carried through onSaveInstanceState and onRestoreInstanceState only when set.
     */
    private Integer locationFixCallbackId = null;

    /**
     * Starts true and flips in onResume and onPause. locationFixDialogClosed reads it to decide
     * whether to restart active time.
     */
    private boolean activityPaused = true;

    /**
     * Both are created lazily by their getters. finish() closes rawDataHelper only if it was ever
     * created.
     */
    private ResourceTableStore resourceStore;
    private RawDataOpenHelper rawDataHelper;

    /**
     * Pushed into imageHelper right before every image capture, so a change here takes effect on
     * the next capture.
     */
    private boolean allowPicking = true;
    /**
     * Assigned by showAttachmentChooser. onClick and the capture methods read their labels from
     * it, so they need the chooser to have been shown first.
     */
    AttachmentTypeDialog attachmentDialog;

    /**
     * Reused 9-element buffer that receives the 3x3 rotation matrix from each rotation-vector
     * event.
     */
    private float[] rotationMatrix = new float[9];

    /**
     * Used as a stack: showProgress pushes each new dialog and dismissProgress pops the most
     * recent one. Nested show/dismiss pairs therefore close in reverse order.
     */
    ArrayDeque<ProgressDialog> progressDialogs = new ArrayDeque<>();

    /**
     * Gets the raw data helper.
     *
     * @return the raw data helper
     */
    public RawDataOpenHelper getRawDataHelper() {
        // Built on first use with the application context and the current profileId, then reused
        // for the activity's lifetime.
        if (rawDataHelper == null) {
            rawDataHelper = new RawDataOpenHelper(BaseApplication.getAppContext(), profileId);
        }
        return rawDataHelper;
    }

    /**
     * Gets the resource store.
     *
     * @return the resource store
     */
    public ResourceTableStore getResourceStore() {
        // Wraps the raw data helper, creating that helper first if it does not exist yet.
        if (resourceStore == null) {
            resourceStore = new ResourceTableStore(getRawDataHelper());
        }
        return resourceStore;
    }

    /**
     * Passes the dialog's labels in second, third, first order, together with the larger screen
     * dimension and the constant 3000. For a 1080x2280 screen, mx is 2280 in either orientation.
     */
    private void captureImage() {
        int mx = getMaxScreenDimension();
        imageHelper.setAllowPicking(allowPicking);
        imageHelper.startImageCapture(
                attachmentDialog.getSecondLabel(), attachmentDialog.getThirdLabel(), attachmentDialog.getFirstLabel(),
                mx, 3000
        );
    }

    /**
     * Uses the same label order as image capture but passes no size limits, and does not reapply
     * allowPicking.
     */
    private void captureVideo() {
        imageHelper.startVideoCapture(
                attachmentDialog.getSecondLabel(), attachmentDialog.getThirdLabel(), attachmentDialog.getFirstLabel()
        );
    }

    /**
     * Stops the heartbeat, clears the sync key, the running flag and the open-survey record, and
     * only then sets result 14 and finishes. It runs when the text box or lock activity returns
     * result 14.
     */
    private void finishWithResult() {
        stopHeartBeat();
        SyncManager.getInstance().setSyncKey(null);
        SurveyActivity.surveyRunning = false;
        clearOpenSurvey();
        setResult(14);
        finish();
    }

    /**
     * A failure to stop is logged with its stack trace and not rethrown, so onPause goes on with
     * the rest of its steps.
     */
    private void stopRecording() {
        try {
            activeRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
            ActivityLog.log(profileId, survey.getIdForLogs(), "A RECORD", "Error on stop (pause). " + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Both scanners use request code 8874, so onActivityResult reads SCAN_RESULT the same way
     * whichever scanner was opened.
     */
    private void openBarcodeScanner() {
        Intent intent = new Intent(this, SimpleScannerActivity.class);
        startActivityForResult(intent, 8874);
    }

    private void openZxingScanner() {
        Intent intent = new Intent(this, ZxingScannerActivity.class);
        startActivityForResult(intent, 8874);
    }

    /**
     * Shown by showAttachmentChooser when audio, image and video are all disallowed.
     */
    private void showNoAttachmentTypes() {
        MessageDialogFragment dialog = MessageDialogFragment.newInstance();
        dialog.setTitle(localize("R.string.title_error"));
        dialog.setMessage(localize("ma_unavailable_attachment_types"));
        dialog.setOkText(localize("ma_button_ok"));
        dialog.show(getSupportFragmentManager(), "showNoAttachmentType");
    }

    /**
     * Stops the heart beat service.
     */
    private void stopHeartBeat() {
        stopService(new Intent(this, HeartBeatService.class));
    }

    /**
     * Withintolerance.
     *
     * @param v1 the v1
     * @param v2 the v2
     * @param t the t
     * @return true, if successful
     */
    private boolean isWithinTolerance(double v1, double v2, double t) {
        // The allowed range is open: the difference must be strictly between -t and t. With t =
        // .05, values 0.32 and 0.30 pass, while 0.40 and 0.30 (difference 0.10) fail.
        double delta = v1 - v2;
        return delta < t && delta > -t;
    }

    /**
     * Handle launch of a MobiAudit link.
     *
     * @param intent
     * @return true if the link was handled
     */
    private boolean handleDeepLink(Intent intent) {
        // Only VIEW intents carrying https data count as links. If a survey is running it shows a
        // toast; otherwise it forwards a copy of the intent to the main activity. Both branches
        // return true, and onCreate then finishes this activity.
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        Uri data = intent.getData();

        if (data != null) {
            if (Intent.ACTION_VIEW.equals(action) && data != null && data.getScheme() != null && data.getScheme().equals("https")) {
                if (surveyRunning) {
                    Toast.makeText(this, localize("R.string.title_survey_completing_service_sub"),
                            Toast.LENGTH_LONG).show();
                }
                else {
                    // The copy keeps the original action, data and extras; only the target class
                    // changes.
                    Intent intent1 = new Intent(intent);
                    intent1.setClass(this, AppSettings.mainActivityClass);
                    startActivity(intent1);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * The key is passed to LocalizationManager unchanged, including keys written in the
     * "R.string." form.
     */
    private String localize(String ref) {
        return LocalizationManager.getInstance().lookup(ref);
    }

    private void showSurveyNotClosedDialog(String surveyId) {
        MessageDialogFragment dialog = MessageDialogFragment.newInstance();
        dialog.setTitle(localize("R.string.title_error"));
        dialog.setMessage(
                localize("message_survey_not_closed_detected").replace("%surveyId%", surveyId));
        dialog.setOkText(localize("button_resume_survey"));
        dialog.show(getSupportFragmentManager(), "showSurveyKilledErrorMessage");
    }

    public String getExtraParam() {
        return extraParam;
    }

    /**
     * Dismiss progress.
     */
    public void dismissProgress() {
        // Runs on the UI thread, does nothing when the stack is empty, and swallows exceptions
        // from dismiss so that one bad dialog does not break the caller.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!progressDialogs.isEmpty()) {
                    ProgressDialog progress = progressDialogs.pop();
                    try {
                        progress.dismiss();
                        progress.hide();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Hide keyboard.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the WebView's window token, so it needs a live webView, which means it must run
        // before finish() nulls it.
        imm.hideSoftInputFromWindow(webView.getApplicationWindowToken(), 0);
    }

    /**
     * Checks if is practice mode.
     *
     * @return true, if is practice mode
     */
    public boolean isPracticeMode() {
        return practiceMode;
    }

    /**
     * Get the largest screen dimension.
     *
     * @return the larger of the display width and height
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public int getMaxScreenDimension() {
        // Uses Display.getSize when it exists and falls back to the deprecated getWidth/getHeight
        // when that method is missing.
        Display display = getWindowManager().getDefaultDisplay();
        int width, height;
        Point size = new Point();
        try {
            display.getSize(size);
            width = size.x;
            height = size.y;
        }
        catch (NoSuchMethodError e) {
            width = display.getWidth();  // deprecated
            height = display.getHeight();  // deprecated
        }
        return Math.max(width, height);
    }

    public String formatAxisAngle(MobiAuditJSStuff.AxisAngle axis) {
        // Writes four slash-separated values with four decimals each; Locale.US keeps the decimal
        // point a dot. For axis (0, 0, 1) and angle 1.5708 the result is
        // "0.0000/0.0000/1.0000/1.5708".
        return String.format(Locale.US, "%.4f/%.4f/%.4f/%.4f", axis.axisX, axis.axisY, axis.axisZ, axis.angle);
    }

    /**
     * Request a fix for the geo-location, shown in a dialog with a max wait
     * time to get a best fix.
     *
     * @param osmCallbackId
     * @param accuracy
     * @param maxTime
     */
    public void requestLocationFix(int osmCallbackId, int accuracy, int maxTime) {

        // The id is stored before the GPS check so the no-GPS path reports through the same
        // callback id and then clears it.
        locationFixCallbackId = osmCallbackId;

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            ActivityLog.log(profileId, survey.getIdForLogs(), "LOCFIX", "Tihs device does not have GPS.");
            // With no GPS feature, result 4 goes back to the page at once and no dialog is shown.
            // Time accounting is left untouched on this path.
            jsInterface.executeOSMCallback(locationFixCallbackId, 4);
            locationFixCallbackId = null;

            return;
        }

        // Pause time accounting for the duration of the get location fix.
        survey.activeTimeStop();
        survey.totalTimeStop();

        // The dialog reports back through locationFixDialogClosed, which restarts the time
        // accounting that was stopped just above.
        GetAccurateLocationFixDialog dialog = GetAccurateLocationFixDialog.newInstance(accuracy, maxTime);
        dialog.show(getSupportFragmentManager(), "LocationFixDialog");
    }

    public void onPlaybackComplete(MediaPlayer mediaPlayer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Generation-3 pages run playComplete if they define it, and otherwise
                // RM.OSM.Renderers.onPlaybackFinished. Older pages always get a direct
                // playComplete() call.
                if ("3".equals(survey.getGenerationVersion())) {
                    webView.loadUrl("javascript:if(typeof playComplete === 'function'){ playComplete(); } else { RM.OSM.Renderers.onPlaybackFinished(); }");
                }
                else {
                    webView.loadUrl("javascript:playComplete();");
                }
            }
        });
    }

    /**
     * Shows the time picker.
     */
    public void showTimePicker(String callback, int hourOfDay, int minute) {

        // The callback is a format string that onTimeSet fills with the hour and minute. The
        // dialog's extra button fills it with 888888, 0 and onCancel fills it with 999999, 0; each
        // path nulls the callback after one use.
        timePickerCallback = callback;
        TimePickerDialogFragment tpd = new TimePickerDialogFragment();

        // Serves whichever picker callback is pending, checking the time callback before the date
        // callback.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (timePickerCallback != null) {
                    evaluateScript(String.format(Locale.US, timePickerCallback, 888888, 0));
                    timePickerCallback = null;
                }
                else if (datePickerCallback != null) {
                    evaluateScript(String.format(Locale.US, datePickerCallback, 888888, 0, 0));
                    datePickerCallback = null;
                }
            }
        };

        tpd.configure(this, this, onClickListener, hourOfDay, minute);

        tpd.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Shows the date picker.
     */
    public void showDatePicker(String callback, int year, int monthOfYear, int dayOfMonth) {

        // onDateSet fills this format string with year, month and day, where the month is the
        // zero-based value that DatePicker delivers. The extra button sends 888888, 0, 0, and a
        // cancel sends 999999, 0, 0.
        datePickerCallback = callback;
        DatePickerDialogFragment dpd = new DatePickerDialogFragment();

        // Mirrors the time picker's listener but checks the date callback first.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (datePickerCallback != null) {
                    evaluateScript(String.format(Locale.US, datePickerCallback, 888888, 0, 0));
                    datePickerCallback = null;
                }
                else if (timePickerCallback != null) {
                    evaluateScript(String.format(Locale.US, timePickerCallback, 888888, 0));
                    timePickerCallback = null;
                }
            }
        };

        dpd.configure(this, this, onClickListener, year, monthOfYear, dayOfMonth);

        dpd.show(getSupportFragmentManager(), "datePicker");
    }


    /**
     * Shows the attachment type chooser.
     */
    public void showAttachmentChooser(String firstLabel, String secondLabel, String thirdLabel, CaptureAttachmentSettings captureAttachmentSettings) {
        // When the settings allow none of the three types, an error dialog replaces the chooser.
        // Otherwise the labels are passed to the dialog in third, first, second order, and taps on
        // its audio, image and video rows reach this activity's onClick.
        if (!captureAttachmentSettings.isAllowAudio() &&
            !captureAttachmentSettings.isAllowImage() &&
            !captureAttachmentSettings.isAllowVideo() ) {
            showNoAttachmentTypes();
        }
        else {
            attachmentDialog = new AttachmentTypeDialog();
            attachmentDialog.configure(this, this, thirdLabel, firstLabel, secondLabel, captureAttachmentSettings);
            attachmentDialog.show(getSupportFragmentManager(), "FileChooser");
        }
    }


    /**
     * Sets the result that asks for another survey to be opened.
     */
    public void setOpenSurveyResult(String openSurveyId, String param, boolean runSync) {
        // Only sets result 4466 and does not finish the activity. The profile id comes from the
        // current survey, and the param and runSync flag travel as extras.
        Intent intent = new Intent();
        intent.putExtra("open_survey_id", openSurveyId);
        intent.putExtra("open_survey_profile_id", survey.getProfile().getId());
        intent.putExtra("open_survey_param", param);
        intent.putExtra("open_survey_run_sync", runSync);
        setResult(4466, intent);
    }


    /**
     * Sets the result that asks for the given survey to be opened next.
     */
    public void openSurvey(String openProfileId, String openSurveyId, boolean demo) {
        // Uses the same result code 4466 as setOpenSurveyResult but names the profile explicitly
        // and carries a practice flag instead of a param and sync flag.
        Intent intent = new Intent();
        intent.putExtra("open_survey_id", openSurveyId);
        intent.putExtra("open_survey_profile_id", openProfileId);
        intent.putExtra("open_survey_practice", demo);
        setResult(4466, intent);
    }

    /**
     * Saves the inbox that holds the survey.
     */
    public void saveSurvey() {
        // Saves the whole inbox of the current profile, not just this one survey.
        InboxManager.getInstance().saveInbox(profileId);
    }

    public void setAllowPicking(boolean allow) {
        allowPicking = allow;
    }

    /**
     * Evaluate script.
     *
     * @param script the script
     */
    @SuppressLint("NewApi")
    public void evaluateScript(final String script) {
        // A null script or a WebView already released by finish() turns the call into a no-op.
        // That lets late callbacks run after teardown without a check of their own.
        if (script == null || webView == null)
            return;

        // KitKat and later evaluate the script directly; older versions get it as a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript(script, null);

        else
            webView.loadUrl("javascript:" + script);
    }

    /**
     * Start barcode scan.
     *
     * @param token the token
     */
    public void startBarcodeScan(final String token) {
        // The token is later used as a format string for the escaped scan text. Mode "1" opens the
        // Zxing scanner; "0", the empty default and any other value open the simple scanner.
        scanBarCodeCallback = token;

        if ("0".equals(scanBarCodeMode)) {
            openBarcodeScanner();
        }
        else if ("1".equals(scanBarCodeMode)) {
            openZxingScanner();
        }
        else {
            openBarcodeScanner();
        }
    }

    /**
     * Sets the alert button text.
     *
     * @param add the new alert button text
     */
    public void setAlertButtonText(String add) {
        // Read by onJsAlert as the label of the alert's only button.
        alertButtonText = add;
    }

    /**
     * Sets the alert title.
     *
     * @param add the new alert title
     */
    public void setAlertTitle(String add) {
        // Read by onJsAlert as the title of every page alert.
        alertTitle = add;
    }

    public void setScanBarCodeMode(String mode) {
        scanBarCodeMode = mode;
    }

    @Override
    public void finish() {

        // Once onDestroy has set destroyed, finish() returns without doing anything.
        if (destroyed)
            return;

        if (webView != null) {               //Sanity Check
            try {
                if (rawDataHelper != null) {
                    rawDataHelper.close();
                }
            }
            catch (Exception e) {
                // no action
            }

            // Detaches the geo broker from the WebView, the activity and the change listener
            // before the WebView is destroyed, so the broker no longer refers to either.
            BaseApplication application = (MobiAuditApplication) getApplication();
            application.geoBroker.setWebView(null);
            application.geoBroker.setActivity(null);
            application.geoBroker.setChangeListener(null);

            if (jsInterface != null) {
                jsInterface.manualDestroy();
            }
            currentActivity = null;
            imageHelper.setSurveyActivity(null);
            audioHelper.setActivity(null);
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.clearHistory();
            webView.clearCache(true);
            jsInterface = null;
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.clearView();
            webView.freeMemory();
            webView.destroy();
            webView = null;
            // super.finish runs after teardown. Because webView is now null, a second finish()
            // call takes the else branch, and evaluateScript ignores any further scripts.
            super.finish();
            ActivityLog.writeContent("APP LC", "App Lifecycle: Stop Page: " + "Survey - Finish");
        }
        else {
            super.finish();
        }
    }

    /**
     * Show progress.
     *
     * @param message the message string.
     */
    public void showProgress(final String message) {
        // Returns early after destruction. Otherwise it pushes the new dialog on the UI thread so
        // that the next dismissProgress pops it.
        if (destroyed) return;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ProgressDialog progress = ProgressDialogFragment.showProgress(SurveyActivity.this, message);
                progressDialogs.push(progress);
            }
        });
    }

    @Override
    public void locationFixDialogClosed(boolean hasFix, Location location) {

        // Sends result 3 when the dialog got a fix and 2 when it did not. The location JSON goes
        // along whenever a location exists, even without a fix.
        Integer result;
        String json = null;

        if (location != null) {
            json = jsInterface.locationToJSON(location);
        }

        if (hasFix) {
            result = 3;
        }
        else {
            result = 2;
        }

        jsInterface.executeOSMCallback(locationFixCallbackId, result, json);
        locationFixCallbackId = null;

        // Resume time accounting.
        survey.totalTimeStart();

        // If the activity was paused while the dialog was open, active time stays stopped until
        // onResume restarts it.
        if (!activityPaused) {
            survey.activeTimeStart();
        }
    }

    /**
     * Accuracy changes are not used; only onSensorChanged reacts to the sensor.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        com.google.zxing.integration.android.IntentResult scanResult;

        // Every result goes to both permission requesters first, so each can react to a return
        // from the settings screen before the request code is checked below.
        audioPermissions.onSettingsResult(requestCode, resultCode, intent);

        cameraPermissions.onSettingsResult(requestCode, resultCode, intent);

        // IntentIntegrator returns null for request codes other than its own, so this branch only
        // fires for a ZXing integration scan.
        scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null) {
            String contents = scanResult.getContents();
            if (contents != null && !contents.equals("")) {
                // The scanned text is escaped with escapeNonAlphanumeric and then substituted into
                // the stored callback format. Empty contents produce no callback.
                evaluateScript(String.format(Locale.US, scanBarCodeCallback, StringUtils.escapeNonAlphanumeric(contents)));
            }
        }

        if (BaseApplication.debugEnabled) {
            evaluateScript("surveyRecordPushAlertDismiss('')");

        }

        // Re-binds the helper to this instance in case it was cleared or points at another
        // activity, then hands it the result.
        if (requestCode == 8667) {
            if (audioHelper.activity != this) {
                audioHelper.activity = this;
            }
            audioHelper.onActivityResult(resultCode, intent);
        }


        // Request code 7885 carries image results and 7886 carries video results. Both re-bind
        // imageHelper to this activity first.
        if (requestCode == 7885) {
            if (imageHelper.surveyActivity != this) {
                imageHelper.surveyActivity = this;
            }
            imageHelper.handleImageResult(resultCode, intent);
        }

        if (requestCode == 7886) {
            if (imageHelper.surveyActivity != this) {
                imageHelper.surveyActivity = this;
            }
            imageHelper.handleVideoResult(resultCode, intent);
        }

        // Any return from the text box clears textBoxOpen. Result 14 ends the survey; otherwise a
        // non-null intent with action RESULT_ACTION is expected.
        if (requestCode == 34448) {
            textBoxOpen = false;
            if (resultCode == 14) {
                finishWithResult();
                return;
            }
            else {
                if (intent.getAction().equals("RESULT_ACTION")) {
                    if (textBoxCallback != null) {
                        String value = intent.getStringExtra("EXTRAKEY_VALUE");
                        commentValue = value;
                        // Replaces the quoted placeholder with a bridge call, so a callback such
                        // as setText('%s') becomes setText(MobiAudit.getCommentReturnValue()).
                        textBoxCallback = textBoxCallback.replace("\'%s\'","MobiAudit.getCommentReturnValue()");
                        evaluateScript(textBoxCallback);
                        textBoxCallback = null;
                    }
                }
            }
        }

        // Only a successful return from either scanner fires the callback; a cancel leaves
        // scanBarCodeCallback unused.
        if (requestCode == 8874 && resultCode == Activity.RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");
            evaluateScript(String.format(Locale.US, scanBarCodeCallback, StringUtils.escapeNonAlphanumeric(contents)));
        }


        // From the lock activity, result 12 does nothing, result 14 ends the survey through
        // finishWithResult, and any other result is ignored.
        if (requestCode == MobiAudit.REQUEST_LOCK) {
            if (resultCode != 12) {
                if (resultCode == 14) {
                    finishWithResult();
                }
            }
        }


        // Builds a JSON argument for the page. RESULT_OK adds currentPosition; RESULT_CANCELED
        // adds error and extra only when they differ from -100000. A null result leaves the key
        // out, because JSONObject.put with null removes it.
        if (requestCode == 10101) {
            String callback = intent.getStringExtra("callback");
            String currentResult = intent.getStringExtra("result");

            JSONObject params = new JSONObject();
            try {
                params.put("result", currentResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (callback != null && !callback.isEmpty()) {

                if (resultCode == Activity.RESULT_OK) {
                    int currentPosition = intent.getIntExtra("currentPosition", 0);
                    try {
                        params.put("currentPosition", currentPosition);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The callback is treated as a function name and called with the object, for
                    // example done({"result":"x","currentPosition":5}).
                    evaluateScript(callback + "(" + params.toString() + ")");
                }

                if (resultCode == Activity.RESULT_CANCELED) {

                    int error = -100000;
                    int extra = -100000;

                    try {
                        error = intent.getIntExtra("error", -100000);
                        extra = intent.getIntExtra("extra", -100000);

                        if (error != -100000)
                            params.put("error", error);
                        if (extra != -100000)
                            params.put("extra", extra);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //inject JS callback
                    evaluateScript(callback + "(" + params.toString() + ")");
                }
            }
        }
        // super is called last so fragments still receive results after this activity has handled
        // them.
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onBackPressed() {

        // When the page has registered a back callback, the page decides what back means and the
        // default finish never runs.
        if (backButtonCallback != null) {
            evaluateScript(backButtonCallback);
        }
        else {
            super.onBackPressed();
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel fills 999999 into whichever picker callback is pending, checking date before
        // time, and clears that callback.
        if (BaseApplication.debugEnabled) {
            evaluateScript("surveyRecordPushAlertDismiss('')");
        }
        if (datePickerCallback != null) {
            evaluateScript(String.format(Locale.US, datePickerCallback, 999999, 0, 0));
            datePickerCallback = null;
        }
        else if (timePickerCallback != null) {
            evaluateScript(String.format(Locale.US, timePickerCallback, 999999, 0));
            timePickerCallback = null;
        }

    }


    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Each row dismisses the chooser first. Audio capture starts directly without going
        // through audioPermissions here.
        switch (v.getId()) {

            case R.id.audioLayout:
                attachmentDialog.dismiss();
                audioHelper.startAudioCapture(attachmentDialog.getSecondLabel(), attachmentDialog.getThirdLabel(), attachmentDialog.getFirstLabel());
                break;


            case R.id.imageLayout:
                attachmentDialog.dismiss();
                // Both the granted path and the final-deny path call captureImage. The plain
                // denied path shows the no-camera error.
                cameraPermissions.setGrantedCallback(new OnPermissionsGranted() {
                    @Override
                    public void onGranted() {
                        captureImage();
                    }
                });
                cameraPermissions.setFinalDenyCallback(new OnPermissionsDenied() {
                    @Override
                    public void onDenied() {
                        captureImage();
                    }
                });
                cameraPermissions.setDeniedCallback(new OnPermissionsDenied() {
                    @Override
                    public void onDenied() {
                        cameraPermissions.showFinalError(localize("ma_permissions_no_camera_apps"), localize("ma_button_dismiss"));
                    }
                });
                // In European mode the no-camera error is shown and no permission request is made.
                if (ShopperSettings.getInstance().isEuropean()) {
                    cameraPermissions.showFinalError(localize("ma_permissions_no_camera_apps"), localize("ma_button_dismiss"));
                } else {
                    cameraPermissions.checkPermissions();
                }
                break;

            // Uses the same permission flow as the image row but ends in captureVideo.
            case R.id.videoLayout:
                attachmentDialog.dismiss();
                cameraPermissions.setGrantedCallback(new OnPermissionsGranted() {
                    @Override
                    public void onGranted() {
                        captureVideo();
                    }
                });
                cameraPermissions.setFinalDenyCallback(new OnPermissionsDenied() {
                    @Override
                    public void onDenied() {
                        captureVideo();
                    }
                });
                cameraPermissions.setDeniedCallback(new OnPermissionsDenied() {
                    @Override
                    public void onDenied() {
                        cameraPermissions.showFinalError(localize("ma_permissions_no_camera_apps"), localize("ma_button_dismiss"));
                    }
                });
                if (ShopperSettings.getInstance().isEuropean()) {
                    cameraPermissions.showFinalError(localize("ma_permissions_no_camera_apps"), localize("ma_button_dismiss"));
                } else {
                    cameraPermissions.checkPermissions();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Reapplies the saved locale before passing the change on, then prefixes the page's
        // orientation callback with "javascript:" and runs it.
        BaseApplication.getInstance().applyLocaleSetting();

        evaluateScript("javascript:" + orientationChangeCallback);
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle bundle) {

        // The locale is applied before super.onCreate so resources loaded during creation use it.
        BaseApplication.getInstance().applyLocaleSetting();
        super.onCreate(bundle);

        // A handled https link finishes this instance before any survey setup is done.
        if (handleDeepLink(getIntent())) {
            finish();
            return;
        }

        // Clears any recorder left over from an earlier instance, since the field is static.
        activeRecorder = null;

        setAlertTitle(localize("R.string.title_alert"));
        setAlertButtonText(localize("R.string.button_ok"));

        Intent intent = getIntent();
        // An instance reopened from the heartbeat notification finishes before the helpers and the
        // WebView are built.
        if (intent != null && intent.getBooleanExtra("EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT",false)) {
            returnedFromHeartbeat = true;
            finish();
            return;
        }

        // Both capture helpers share one validator and start out bound to this activity.
        validator = new FilenameValidator(this);
        imageHelper = new ImageVideoCaptureHelper(this, validator);
        audioHelper = new AudioAttachment(this,validator);

        setContentView(R.layout.survey_layout);

        // The extras bundle is dereferenced without a null check, so callers must always pass the
        // survey extras. Note that the key EXTRAKEY_PRARAM is spelled exactly as the sender must
        // use it.
        Bundle bundleExtra = getIntent().getExtras();

        surveyId = bundleExtra.getString("EXTRAKEY_SURVEY_ID");
        profileId = bundleExtra.getString("EXTRAKEY_PROFILE_ID");
        protoId = bundleExtra.getString("EXTRAKEY_PROTO_ID");
        practiceMode = bundleExtra.getBoolean("EXTRAKEY_PRACTICE", false);
        extraParam = bundleExtra.getString("EXTRAKEY_PRARAM");

        // Any open-survey record left from an earlier run is logged, reported in a dialog and
        // cleared before this survey records itself further down.
        SurveyNotClosedStore ofsd = new SurveyNotClosedStore(this);
        if (ofsd.hasOpenSurvey()) {
            String detectedSurveyId = ofsd.getSurveyId();
            ActivityLog.log(ofsd.getProfileId(), detectedSurveyId, "S N CLOSE", "Detected survey not properly closed: " + detectedSurveyId);
            showSurveyNotClosedDialog(detectedSurveyId);
            ofsd.clearOpenSurvey();
        }

        // Set before the survey lookup and reset if the survey is not found, so handleDeepLink in
        // other instances sees a running survey.
        SurveyActivity.surveyRunning = true;

        // The rotation sensor is looked up here but is only registered in onResume when
        // debugEnabled is set.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setInitialScale(100);
        webView.setVerticalScrollBarEnabled(false);
        WebSettings settings = webView.getSettings();
        // Enables JavaScript and disables caching so the asset pages always load fresh. Universal
        // file URL access is granted on Jelly Bean and later.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        webView.clearCache(true);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        // Remote debugging of page contents is turned on only for debug builds on KitKat and
        // later.
        if (BaseApplication.isDebugBuild() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.setWebChromeClient(new WebChromeClient() {

            // Replaces the page's alert() with a native dialog that cannot be cancelled. Newlines
            // become <br/> for the HTML rendering, and result.confirm() runs only when the dialog
            // is dismissed, so the page's alert stays blocked until then. Returning true marks the
            // alert as handled.
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                if (message == null) {
                    message = "";
                }

                final AlertDialog.Builder build = new AlertDialog.Builder(
                        SurveyActivity.this, R.style.AlertDialogStyle);
                build.setMessage(Html.fromHtml(message.replace("\n", "<br/>")));
                build.setCancelable(false);
                build.setNegativeButton(alertButtonText, null);
                build.setTitle(alertTitle);
                AlertDialog dialog = build.create();
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (BaseApplication.debugEnabled) {
                            evaluateScript("surveyRecordPushAlertDismissed();");
                        }
                        result.confirm();
                    }
                });

                return true;
            }

            // confirm() returns true to the page on OK and false on Cancel. The dialog cannot be
            // cancelled, so one of the two buttons is always needed.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SurveyActivity.this, R.style.AlertDialogStyle);
                builder.setTitle(localize("R.string.title_confirm"));
                builder.setMessage(message);
                builder.setPositiveButton(localize("R.string.button_ok"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                builder.setNegativeButton(localize("R.string.button_cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
                return true;
            }
        });

        // Pushes the loading dialog; the missing-survey path below pops it again before finishing.
        showProgress(localize("R.string.message_loading"));

        InboxManager inboxManager = InboxManager.getInstance();
        // Loads the profiles and the inbox when the activity starts before the rest of the app has
        // initialized them.
        if (!inboxManager.initialized) {
            ProfileManager.getInstance().loadProfiles();
            inboxManager.init();
        }
        survey = inboxManager.getInbox(profileId).getSurveyById(surveyId);

        if (survey == null) {
            SurveyActivity.surveyRunning = false;
            dismissProgress();
            finish();
            return;
        }

        // Practice surveys are never recorded as open, so they cannot trigger the not-closed
        // dialog on the next launch.
        if (!practiceMode) {
            ofsd.saveOpenSurvey(profileId, surveyId, survey, extraParam);
        }


        // Surveys of evaluation type 1016 on KitKat and later get a wide viewport and load in
        // overview mode.
        if (survey.getEvaluationTypeID() != null && survey.getEvaluationTypeID() == 1016 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        }

        // Both time marks are cleared before total time starts; active time starts later, in
        // onResume.
        survey.activeTimeStart = null;
        survey.totalTimeStart = null;

        survey.totalTimeStart();

        BaseApplication application = (MobiAuditApplication) getApplication();
        application.geoBroker.setWebView(webView);
        application.geoBroker.setActivity(this);
        jsInterface = new MobiAuditJSStuff(this);
        // All four bridges, MobiAudit, MobiAuditSurvey, Geo and JSNativeQuotas, are registered
        // before loadUrl so the page finds them from its first script on.
        webView.addJavascriptInterface(jsInterface, "MobiAudit");
        webView.addJavascriptInterface(survey, "MobiAuditSurvey");
        webView.addJavascriptInterface(application.geoBroker, "Geo");
        quotasJsInterface = new QuotasJSStuff(this, ProfileManager.getInstance().getProfileById(profileId), webView);
        quotasJsInterface.setSurvey(survey);
        webView.addJavascriptInterface(quotasJsInterface, "JSNativeQuotas");

        webView.setBackgroundColor(0);
        // Only API levels 11 to 15 force software rendering of the WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        webView.setFocusable(true);

        SessionTracker.reset();

        // The same generation-version check picks the playback-complete script in
        // onPlaybackComplete.
        if ("3".equals(survey.getGenerationVersion())) {
            webView.loadUrl("file:///android_asset/www/OSM/OSMinit.html");
        }
        else {
            webView.loadUrl("file:///android_asset/www/index.html");
        }

        // The camera requester uses settings request code 14 and permission request code 125; the
        // audio requester keeps its defaults.
        audioPermissions = new PermissionRequester(this, new String[]{Manifest.permission.RECORD_AUDIO});
        cameraPermissions = new PermissionRequester(this, new String[]{Manifest.permission.CAMERA});
        cameraPermissions.setSettingsRequestCode(14);
        cameraPermissions.setRequestCode(125);

        new BiometricPromptLockScreen(this);
    }


    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

        // Fills year, month and day into the pending callback and clears it, so a second date
        // event does nothing.
        if (datePickerCallback != null) {
            evaluateScript(String.format(Locale.US, datePickerCallback, year, month, dayOfMonth));
            datePickerCallback = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Setting destroyed first makes any later finish() a no-op. The page's onEmergencyDestroy
        // hook runs except in a heartbeat-return instance, while the heartbeat service is stopped
        // in every case.
        ActivityLog.writeContent("APP LC", "App Lifecycle: Destroy Page: " + "Survey");
        destroyed = true;

        if (!returnedFromHeartbeat) {

            evaluateScript("onEmergencyDestroy();");
            ActivityLog.writeContent("DESTROY", "Destroyed: In Survey");
        }

        stopHeartBeat();
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // A non-empty callback is loaded as a URL and consumes the key; otherwise the key
                // falls through to super.onKeyDown.
                if (!volumeKeyCallback.equals("")) {
                    webView.loadUrl(volumeKeyCallback);
                    return true;
                }
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLocationChanged(Location location) {
        SessionTracker.recordEvent("l", location.getLatitude() + "\u001f" + location.getLongitude() + "\u001f" + location.getAccuracy());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // While this activity is already showing, an https link only produces a toast; the survey
        // is not replaced.
        if (intent == null)
            return;

        String action = intent.getAction();
        Uri data = intent.getData();

        if (data != null) {
            if (Intent.ACTION_VIEW.equals(action) && data.getScheme() != null && data.getScheme().equals("https")) {
                Toast.makeText(this, localize("R.string.title_survey_completing_service_sub"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }


    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Marks the activity paused before stopping the recorder and active time, so a
        // location-fix dialog closing afterwards leaves active time stopped.
        ActivityLog.writeContent("APP LC", "App Lifecycle: Pause Page: " + "Survey");
        activityPaused = true;
        if (activeRecorder != null && !recordingPaused) {
            stopRecording();
        }

        // A heartbeat-return instance drops the static recorder reference instead of keeping it
        // for the next resume.
        if (returnedFromHeartbeat && activeRecorder != null) {
            activeRecorder = null;
        }

        survey.activeTimeStop();

        if (!returnedFromHeartbeat) {
            // Publishes this activity for the heartbeat service while the survey is in the
            // background; onResume clears it and stops the service again.
            BaseApplication.currentSurveyActivity = this;
            Intent intent = new Intent(this, HeartBeatService.class);
            startService(intent);

            try {
                // Gives the page a pause hook. Any Java exception thrown here is caught, so the
                // rest of onPause still runs.
                evaluateScript("if (onSurveyActivityPause) { onSurveyActivityPause(); }");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onPause();

        if (BaseApplication.debugEnabled) {
            sensorManager.unregisterListener(this);
        }

        // The screen-dim wake lock from onResume is released and nulled, so onResume acquires a
        // fresh one next time.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }

        // skipStartupLog is set when onResume started the lock screen. The pause caused by that
        // lock screen then skips one startup-time log, and the flag is reset.
        if (!skipStartupLog) {
            BaseApplication.logStartupTime();
        }
        else {
            skipStartupLog = false;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onRequestPermissionsResult(int,
     * java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the same permission result to both requesters after the framework's own
        // handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        audioPermissions.onPermissionsResult(requestCode, permissions, grantResults);
        cameraPermissions.onPermissionsResult(requestCode, permissions, grantResults);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Uses the same keys that onSaveInstanceState writes, including the differently named back
        // and volume key entries.
        onSwipeLeftCallback = savedInstanceState.getString("survey.onSwipeLeftCallback");
        onSwipeRightCallback = savedInstanceState.getString("survey.onSwipeRightCallback");

        volumeKeyCallback = savedInstanceState.getString("survey.onVolumeKeyCallback");
        datePickerCallback = savedInstanceState.getString("survey.datePickerCallback");
        timePickerCallback = savedInstanceState.getString("survey.timePickerCallback");
        backButtonCallback = savedInstanceState.getString("survey.backButtonPressedCallBack");
        orientationChangeCallback = savedInstanceState.getString("survey.orientationChangeCallback");
        textBoxCallback = savedInstanceState.getString("survey.textBoxCallback");
        scanBarCodeCallback = savedInstanceState.getString("survey.scanBarCodeCallback");
        scanBarCodeMode = savedInstanceState.getString("survey.scanBarCodeMode");

        String locationFix = "survey.getLocationFixCallback";
        // The location-fix id is restored only when it was saved, so it stays null when no fix was
        // pending.
        if (savedInstanceState.containsKey(locationFix)) {
            locationFixCallbackId = savedInstanceState.getInt(locationFix);
        }

        // imageHelper is created in onCreate, which runs before this method, so it is available to
        // restore its capture state.
        imageHelper.restoreState(savedInstanceState);

        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Re-checks permissions, restarts active time and clears recordingPaused before any other
        // resume work.
        ActivityLog.writeContent("APP LC", "App Lifecycle: Resume Page: " + "Survey");

        audioPermissions.onResume();
        cameraPermissions.onResume();

        activityPaused = false;
        survey.activeTimeStart();

        recordingPaused = false;

        if (BaseApplication.debugEnabled) {
            evaluateScript("surveyRecordPushAlertDismissed();");
        }

        // The survey is visible again, so the heartbeat service and the static activity reference
        // set in onPause are both cleared.
        BaseApplication.currentSurveyActivity = null;
        stopHeartBeat();

        validator.showPendingError();

        super.onResume();

        // If the lock screen opens now, the pause it causes must not log startup time, so
        // skipStartupLog is set.
        if (BaseApplication.startLockIfDue(this, true)) {
            skipStartupLog = true;
        }

        if (BaseApplication.debugEnabled) {
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
        }

        // A screen-dim wake lock is acquired once per resume and held until onPause releases it.
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            wakeLock = powerManager
                    .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "WAKE LOCK!");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }

        // Resumes the recording that onPause stopped; failures are printed and do not interrupt
        // resuming.
        if (activeRecorder != null) {
            try {
                activeRecorder.startNextRecording();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {

        // Saves each callback string under a fixed key; the location-fix id is saved only when a
        // fix is pending.
        bundle.putString("survey.onVolumeKeyCallback", volumeKeyCallback);
        bundle.putString("survey.onSwipeLeftCallback", onSwipeLeftCallback);
        bundle.putString("survey.onSwipeRightCallback", onSwipeRightCallback);
        bundle.putString("survey.datePickerCallback", datePickerCallback);
        bundle.putString("survey.timePickerCallback", timePickerCallback);
        bundle.putString("survey.backButtonPressedCallBack", backButtonCallback);
        bundle.putString("survey.orientationChangeCallback", orientationChangeCallback);
        bundle.putString("survey.textBoxCallback", textBoxCallback);
        bundle.putString("survey.scanBarCodeCallback", scanBarCodeCallback);
        bundle.putString("survey.scanBarCodeMode", scanBarCodeMode);

        if (locationFixCallbackId != null) {
            bundle.putInt("survey.getLocationFixCallback", locationFixCallbackId);
        }

        imageHelper.saveState(bundle);

        super.onSaveInstanceState(bundle);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.hardware.SensorEventListener#onSensorChanged(android.hardware
     * .SensorEvent)
     */
    @SuppressLint("NewApi")
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Ignores events on Gingerbread and older, then throttles to one reading per 100 ms.
        // Events at t, t+40 and t+120 ms handle t and t+120 and drop t+40.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD)
            return;

        try {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastSensorTime < 100) {
                return;
            }
            lastSensorTime = currentTime;

            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {

                // Converts the rotation vector into the 3x3 matrix, which the bridge turns into an
                // axis-angle pair.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                MobiAuditJSStuff.AxisAngle newAngle = jsInterface.toAxisAngle(rotationMatrix);

                // Drops readings that barely moved. If the last angle was 1.00 and the other
                // components are unchanged, a new angle of 1.03 is skipped, while 1.06 is recorded
                // as a "P" event.
                if (lastAngle != null && isWithinTolerance(lastAngle.axisX, newAngle.axisX, .05) && isWithinTolerance(lastAngle.axisY, newAngle.axisY, .05) && isWithinTolerance(lastAngle.axisZ, newAngle.axisZ, .05) && isWithinTolerance(lastAngle.angle, newAngle.angle, .05)) {
                    return;
                }
                lastAngle = newAngle;
                SessionTracker.recordEvent("P", formatAxisAngle(newAngle));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        BaseApplication application = (MobiAuditApplication) getApplication();
        // Requests high-accuracy updates every 3000 ms, no faster than every 1000 ms, and only
        // after 3 m of movement. This activity becomes the broker's listener, so updates reach
        // onLocationChanged.
        LocationRequest lr = LocationRequest.create();
        lr.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        lr.setInterval(3000);
        lr.setFastestInterval(1000L);
        lr.setSmallestDisplacement(3f);
        application.geoBroker.setmLocationRequest(lr);
        application.geoBroker.setChangeListener(this);
        application.geoBroker.setInSurvey(true);
        application.geoBroker.start();

        super.onStart();
    }


    @Override
    protected void onStop() {
        // Reads the geofencing preference when the survey leaves the screen. "on" starts the
        // foreground geofencing service and leaves the broker running; any other value stops the
        // broker.
        ActivityLog.writeContent("APP LC", "App Lifecycle: Stop Page: " + "Survey");
        BaseApplication application = (MobiAuditApplication) getApplication();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String geofencingSetting = prefs.getString("pref_oo_geofencing", getString(R.string.pref_oo_geofencing_default));

        if ("on".equals(geofencingSetting)) {
            Intent intent = new Intent(this, GeoFencingService.class);
            androidx.core.content.ContextCompat.startForegroundService(this, intent);
        } else {
            application.geoBroker.stop();
        }

        super.onStop();

        // Only resets the flag after the stop has completed.
        if (stopPending) {
            stopPending = false;
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Fills hour and minute into the pending time callback and clears it.
        if (timePickerCallback != null) {
            evaluateScript(String.format(Locale.US, timePickerCallback, hourOfDay, minute));
            timePickerCallback = null;
        }
    }


    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onTrimMemory(int)
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Removes the open-survey record so the next onCreate does not report this survey as not
     * closed; finishWithResult calls it before finishing.
     */
    public void clearOpenSurvey() {
        SurveyNotClosedStore ofsd = new SurveyNotClosedStore(this);
        ofsd.clearOpenSurvey();
    }
}
