/*
 * Records one video with CameraView into an output file and returns it to the caller after review.
 * onCreate resolves the output path, either from an internal base name or from the
 * MediaStore.EXTRA_OUTPUT Uri, sets the size, codec and bit rates, and asks for camera and
 * microphone permission; the granted callback opens the camera. The capture button toggles
 * recording. When CameraView delivers the finished video, onVideoTaken either deletes it after a
 * confirmed cancel or starts VideoRecorderPreview with request code 452. onActivityResult turns
 * the preview's answer into RESULT_OK, or deletes the file and returns RESULT_CANCELED.
 */
package com.cylara.mobiaudit.videoRecorder;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;

import androidx.appcompat.app.AppCompatActivity;

import com.NEWmobiAudit.R;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.VideoCodec;
import com.otaliastudios.cameraview.size.Size;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.size.SizeSelectors;
import com.cylara.mobiaudit.common.OptionDialogFragment;
import com.cylara.mobiaudit.files.FileStorage;
import com.cylara.mobiaudit.files.PathValidator;
import com.cylara.mobiaudit.model.ShopperSettings;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.permissions.OnPermissionsDenied;
import com.cylara.mobiaudit.permissions.OnPermissionsGranted;
import com.cylara.mobiaudit.permissions.PermissionRequester;

import java.io.File;
import java.util.List;

public class VideoRecorder extends AppCompatActivity implements DialogInterface.OnClickListener {
    private CameraView cameraView;
    private Button captureButton;
    private Button flipButton;
    private PermissionRequester permissionHelper;
    private Chronometer recordingTimer;
    /**
     * Set by stopRecording; once it is true, back no longer finishes the activity.
     */
    private boolean recordingStopped;
    private String outputPath;
    /**
     * Set after a confirmed cancel; onVideoTaken reads it to delete the file instead of opening
     * the preview.
     */
    private boolean cancelRequested;
    /**
     * Stays false until permissions are granted, so onResume does not open the camera before then;
     * onPause closes it on every pause.
     */
    private boolean cameraOpenPending;
    private boolean useInternalStorage;

    @Override
    protected void onResume() {
        super.onResume();

        permissionHelper.onResume();

        if(cameraOpenPending) {
            cameraView.open();
        }

        // On every resume, the button icon is chosen from cameraView.isTakingVideo().
        if(cameraView != null && cameraView.isTakingVideo()) {
            showRecordingButton();
        } else {
            showRecordButton();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onPermissionsResult(requestCode, permissions, grantResults);
    }

    private void openCamera() {
        cameraView.open();

        // reopen the camera whenever the activity resumes from now on
        cameraOpenPending = true;
    }

    private void cancelRecording() {
        // The flag is set just after stopVideo; the finished video still arrives through
        // onVideoTaken, which checks it.
        stopRecording();
        cancelRequested = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the permission helper first; only request code 452 belongs to the
        // preview started in onVideoTaken.
        permissionHelper.onSettingsResult(requestCode, resultCode, data);

        if (requestCode == 452) {
            if (resultCode == Activity.RESULT_OK) {
                // For an internal file the base name goes back to the caller; with EXTRA_OUTPUT
                // the caller already holds its Uri and gets no data.
                if (getIntent().hasExtra("EXTRA_KEY_USE_INTERNAL")) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("EXTRA_KEY_USE_INTERNAL", getIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL"));
                    setResult(Activity.RESULT_OK, returnIntent);
                } else {
                    setResult(Activity.RESULT_OK);
                }
                finish();
            } else {
                // Any other preview outcome, including its Cancel button, deletes the recording.
                discardAndFinish();
            }
        }
    }

    private String getLocalizedString(String key) {
        return LocalizationManager.getInstance().lookup(key);
    }

    private void showCancelConfirmDialog() {
        // The tag is stored statically before the dialog is built, so onClick can tell this dialog
        // apart.
        OptionDialogFragment.setLastTag("DIALOG_CONFIRM_CANCEL");
        OptionDialogFragment dialog = OptionDialogFragment.newInstance();
        dialog.setTitle(getLocalizedString("title_warning"));
        dialog.setMessage(getLocalizedString("message_recording_cancel"));
        dialog.setOkText(getLocalizedString("R.string.string_yes"));
        dialog.setCancelText(getLocalizedString("R.string.string_no"));
        OptionDialogFragment.setPositiveListener(this);
        dialog.show(this.getSupportFragmentManager(), "confirmDialog");
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation while cameraView.isTakingVideo() is true and finishes if nothing was
        // stopped yet. After stopRecording it does nothing.
        if (cameraView != null && cameraView.isTakingVideo()) {
            showCancelConfirmDialog();
        } else if(!recordingStopped) {
            finish();
        }
    }

    public void onCaptureClick(View view) {
        if(cameraView.isTakingVideo()) {
            // stopRecording already stops the timer, so this second stop changes nothing.
            stopRecording();
            recordingTimer.stop();
        } else {
            // CameraView writes to outputPath, and the finished result comes back later through
            // onVideoTaken.
            cameraView.takeVideo(new File(outputPath));
            showRecordingButton();
            recordingTimer.setVisibility(View.VISIBLE);
            // Setting the base to the current elapsed time makes the chronometer count up from
            // 00:00.
            recordingTimer.setBase(SystemClock.elapsedRealtime());
            recordingTimer.start();
        }
    }

    public void onFlipClick(View view) {
        // Reachable only while the flip button is visible, and showRecordingButton hides it when
        // recording starts.
        cameraView.setFacing(cameraView.getFacing().equals(Facing.BACK) ? Facing.FRONT : Facing.BACK);
    }

    private void stopRecording() {
        recordingTimer.stop();
        cameraView.stopVideo();
        resetCaptureButton();
        // Disabling the button stops a second recording over the same file; nothing here enables
        // it again.
        captureButton.setEnabled(false);
        recordingStopped = true;

    }

    private void discardAndFinish() {
        // The delete result is not checked; a failure only prints a stack trace before the
        // activity finishes as cancelled.
        try {
            (new File(outputPath)).delete();
        } catch(Exception e) {
            e.printStackTrace();
        }
        setResult(RESULT_CANCELED);
        finish();
    }


    private void resetCaptureButton() {
        // Shows the same stop icon as showRecordingButton but also disables the button.
        captureButton.setBackgroundResource(R.drawable.video_rec_stop_selector);
        captureButton.setEnabled(false);
        flipButton.setVisibility(View.GONE);
    }

    private void showRecordingButton() {
        captureButton.setBackgroundResource(R.drawable.video_rec_stop_selector);
        flipButton.setVisibility(View.GONE);
    }

    private void showRecordButton() {
        captureButton.setBackgroundResource(R.drawable.video_rec_record_selector);
        flipButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
       // Any other stored tag is ignored, so only the cancel-confirmation dialog cancels the
       // recording.
       if ("DIALOG_CONFIRM_CANCEL".equals(OptionDialogFragment.getLastTag())) {
           cancelRecording();
       }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get output path from intent
        Intent intent = getIntent();
        if (intent.hasExtra("EXTRA_KEY_USE_INTERNAL")) {
            String basename = intent.getStringExtra("EXTRA_KEY_USE_INTERNAL");
            // The base name is validated before it is used to build a file path.
            PathValidator.validate(basename);
            // The survey's folder is made first: the first capture of a survey has none yet.
            FileStorage.fileExists(true, basename);
            outputPath = FileStorage.getFile(true, basename).getPath();
            useInternalStorage = true;
        } else {
            // Only a Uri extra is used; otherwise outputPath stays null.
            Parcelable output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null && output instanceof Uri) {
                outputPath = ((Uri) output).getPath().replace("file://", "");
            }
        }

        setContentView(R.layout.video_recorder);
        captureButton = findViewById(R.id.button_capture);
        flipButton = findViewById(R.id.button_flip);
        cameraView = findViewById(R.id.camera);
        recordingTimer = findViewById(R.id.chrono);
        recordingTimer.setVisibility(View.GONE);

        // restrict the video size, except on the HUAWEI M2-801W
        if(!"HUAWEI".equals(Build.MANUFACTURER) || !"HUAWEI M2-801W".equals(Build.MODEL)) {
            // Choices pass through SizeSelectors.biggest() and the result is then limited to at
            // most 720 wide and 1280 high; a 720x1280 size passes these bounds, while 1080x1920
            // does not.
            cameraView.setVideoSize(new SizeSelector() {
                @Override
                public List<Size> select(List<Size> choices) {
                    List<Size> processed = SizeSelectors.biggest().select(choices);
                    return SizeSelectors.and(
                            SizeSelectors.maxWidth(720),
                            SizeSelectors.maxHeight(1280))
                            .select(processed);
                }
            });
        }

        cameraView.setAudio(com.otaliastudios.cameraview.controls.Audio.ON);
        // Bit rates are in bits per second: 90 kbit/s for audio and 4 Mbit/s for video.
        cameraView.setAudioBitRate(90000);
        cameraView.setVideoBitRate(4000000);
        cameraView.setVideoCodec(VideoCodec.H_264);
        cameraView.setPlaySounds(false);

        // The microphone permission is needed along with the camera because audio recording is
        // turned on.
        permissionHelper = new PermissionRequester(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        // A final denial finishes without calling setResult, so the caller gets the default
        // cancelled result.
        permissionHelper.setFinalDenyCallback(new OnPermissionsDenied() {
            @Override
            public void onDenied() {
                finish();
            }
        });
        permissionHelper.setDeniedCallback(new OnPermissionsDenied() {
            @Override
            public void onDenied() {
                // The %app_name% placeholder in the localized text is replaced with the app's own
                // name.
                permissionHelper.showError(getLocalizedString("ma_permissions_video_recorder_closing").replace("%app_name%", getString(R.string.app_name)));
            }
        });
        permissionHelper.setGrantedCallback(new OnPermissionsGranted() {
            @Override
            public void onGranted() {
                openCamera();
            }
        });

        // When isEuropean is true, the permission check is skipped and the closing message is
        // shown instead, so this call does not lead to the granted callback.
        if(ShopperSettings.getInstance().isEuropean()) {
            permissionHelper.showError(getLocalizedString("ma_permissions_video_recorder_closing").replace("%app_name%", getString(R.string.app_name)));
        } else {
            permissionHelper.checkPermissions();
        }

        cameraView.addCameraListener(new com.otaliastudios.cameraview.CameraListener() {
            @Override
            public void onOrientationChanged(int type) {
                super.onOrientationChanged(type);
            }

            @Override
            public void onCameraError(com.otaliastudios.cameraview.CameraException exception) {
                // The reason code and the full stack trace go back to the caller as strings, with
                // RESULT_CANCELED.
                super.onCameraError(exception);
                Intent intent = new Intent();
                intent.putExtra("RESULT_EXTRA_ERROR", "CameraException Reason: " + exception.getReason());
                intent.putExtra("RESULT_EXTRA_ERROR_EXCEPTION", org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(exception));
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }

            @Override
            public void onVideoTaken(VideoResult result) {
                resetCaptureButton();
                captureButton.setEnabled(false);
                // close the camera session and stop the camera preview
                try {
                    // The camera is released right after the one recording; errors while closing
                    // are logged and don't stop the result handling.
                    cameraView.close();
                    cameraView.destroy();
                } catch(Exception e) {
                    e.printStackTrace();
                }

                // A confirmed cancel deletes the file; otherwise the preview decides, and its
                // answer arrives in onActivityResult.
                if(cancelRequested) {
                    discardAndFinish();
                } else {
                    Intent intent = new Intent(VideoRecorder.this, VideoRecorderPreview.class);
                    intent.putExtra("EXTRA_VIDEO_FILENAME", outputPath);

                    if(useInternalStorage) {
                        // The internal base name is forwarded so the preview can hand it back with
                        // its result.
                        intent.putExtra("EXTRA_KEY_USE_INTERNAL", getIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL"));
                    }

                    startActivityForResult(intent, 452);
                }
            }
        });
    }
}
