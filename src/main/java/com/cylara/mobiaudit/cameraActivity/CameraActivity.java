/*
 * Takes one still picture with CameraView and hands it to VideoRecorderPreview for confirmation,
 * then reports the outcome to the caller. onCreate resolves the output path, either from an
 * internal-storage filename extra or from the MediaStore EXTRA_OUTPUT Uri, then sets up the
 * permission requester and a camera listener. The camera opens from the permission-granted
 * callback. onPictureTaken releases the camera, writes the picture bytes to the output path and
 * starts the preview with request code 452. onActivityResult finishes with RESULT_OK when the
 * preview confirms; otherwise it deletes the file and cancels. Camera and save errors cancel with
 * error extras.
 */
package com.cylara.mobiaudit.cameraActivity;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.NEWmobiAudit.R;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Mode;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.common.ProgressDialogFragment;
import com.cylara.mobiaudit.files.FileStorage;
import com.cylara.mobiaudit.files.PathValidator;
import com.cylara.mobiaudit.model.ShopperSettings;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.permissions.OnPermissionsDenied;
import com.cylara.mobiaudit.permissions.OnPermissionsGranted;
import com.cylara.mobiaudit.permissions.PermissionRequester;
import com.cylara.mobiaudit.videoRecorder.VideoRecorderPreview;

import java.io.File;
import java.io.FileOutputStream;

/** Takes a picture, saves it to the output path and lets VideoRecorderPreview confirm it. */
public class CameraActivity extends AppCompatActivity {

    /**
     * Set only when EXTRA_KEY_USE_INTERNAL is present; it decides whether that filename is passed
     * on to the preview.
     */
    private boolean useInternalStorage;
    private PermissionRequester permissionHelper;
    private Button flipButton;
    private Button captureButton;
    private CameraView cameraView;
    /**
     * Stays null when neither extra supplies a path; new File(null) then throws, and
     * onPictureTaken cancels with an error.
     */
    private String outputPath;
    /**
     * Becomes true only through the granted callback, so onResume never opens the camera before
     * permission is granted.
     */
    private boolean cameraStarted;

    private void hideFlipAndDisableCapture() {
        captureButton.setEnabled(false);
        flipButton.setVisibility(View.GONE);
    }

    /** The caller gets RESULT_CANCELED with the error text and the exception's stack text as extras. */
    private void cancelWithError(String error, Exception exception) {
        Intent intent = new Intent();
        intent.putExtra("RESULT_EXTRA_ERROR", error);
        // ExceptionUtils.getStackTrace turns the full stack trace into a String so it can travel
        // as an extra.
        intent.putExtra("RESULT_EXTRA_ERROR_EXCEPTION", org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(exception));
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private void enableCaptureAndShowFlip() {
        captureButton.setBackgroundResource(R.drawable.video_rec_record_selector);
        captureButton.setEnabled(true);
        flipButton.setVisibility(View.VISIBLE);
    }

    private String localize(String key) {
        return LocalizationManager.getInstance().lookup(key);
    }

    private void showLoadingDialog(String message) {
        ProgressDialogFragment loadingDialog = new ProgressDialogFragment();
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(false);
        loadingDialog.show(getSupportFragmentManager() ,"DIALOG_LOADING");
    }

    private void deleteOutputAndCancel() {
        // Remove the captured file
        try {
            File outputFile = new File(outputPath);
            // The delete result is ignored; a file that is missing or was never written leaves
            // nothing to remove.
            outputFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    private void openCamera() {
        cameraView.open();
        cameraStarted = true;
    }

    private void resetCaptureControls() {
        captureButton.setEnabled(false);
        flipButton.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded before the request-code check, so the permission requester sees results from
        // the settings screen.
        permissionHelper.onSettingsResult(requestCode, resultCode, data);
        // 452 is the request code used to start the preview. On RESULT_OK the file is kept and the
        // internal filename is passed back; any other result code deletes the file.
        if (requestCode == 452) {
            if (resultCode == RESULT_OK ) {
                if (getIntent().hasExtra("EXTRA_KEY_USE_INTERNAL")) {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_KEY_USE_INTERNAL", getIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL"));
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_OK);
                }
                finish();
            } else {
                deleteOutputAndCancel();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
        finish();
    }

    public void onCaptureClick(View view) {
        Location currentLocation = BaseApplication.getInstance().geoBroker.getCurrentLocationN();
        // The location is set before takePicture so it applies to this capture.
        cameraView.setLocation(currentLocation);
        cameraView.takePicture();
        // Disabling the controls right after the request blocks a second capture while the first
        // one is in flight.
        hideFlipAndDisableCapture();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchingIntent = getIntent();
        if (launchingIntent.hasExtra("EXTRA_KEY_USE_INTERNAL")) {
            String filename = launchingIntent.getStringExtra("EXTRA_KEY_USE_INTERNAL");
            // The name is validated before FileStorage uses it to build a path.
            PathValidator.validate(filename);
            // The survey's folder is made first: the first capture of a survey has none yet.
            FileStorage.fileExists(true, filename);
            File outputFile = FileStorage.getFile(true, filename);
            outputPath = outputFile.getPath();
            useInternalStorage = true;
        } else {
            Parcelable output = launchingIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null && output instanceof Uri) {
                Uri outputUri = (Uri) output;
                outputPath = outputUri.getPath();
                outputPath = outputPath.replace("file://", "");
            }
        }

        setContentView(R.layout.video_recorder);

        captureButton = (Button) findViewById(R.id.button_capture);
        flipButton = (Button) findViewById(R.id.button_flip);
        cameraView = (CameraView) findViewById(R.id.camera);
        cameraView.setMode(Mode.PICTURE);

        View chrono = findViewById(R.id.chrono);
        // This activity uses the video recorder layout, so its timer view is hidden for still
        // pictures.
        chrono.setVisibility(View.GONE);

        permissionHelper = new PermissionRequester(this, new String[]{ Manifest.permission.CAMERA });

        // A final denial closes the activity without setting a result.
        permissionHelper.setFinalDenyCallback(new OnPermissionsDenied() {
            @Override
            public void onDenied() {
                finish();
            }
        });

        permissionHelper.setDeniedCallback(new OnPermissionsDenied() {
            @Override
            public void onDenied() {
                permissionHelper.showError(localize("ma_permissions_video_recorder_closing").replace("%app_name%", getString(R.string.app_name)));
            }
        });

        // openCamera runs only from here, so the camera opens only once permission is granted.
        permissionHelper.setGrantedCallback(new OnPermissionsGranted() {
            @Override
            public void onGranted() {
                openCamera();
            }
        });

        if (ShopperSettings.getInstance().isEuropean()) {
            // In this branch the closing message is shown here instead of checking permissions.
            permissionHelper.showError(localize("ma_permissions_video_recorder_closing").replace("%app_name%", getString(R.string.app_name)));
        } else {
            permissionHelper.checkPermissions();
        }

        // LISTENERS

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onOrientationChanged(int inOrientation) {
                super.onOrientationChanged(inOrientation);
            }

            @Override
            public void onCameraError(CameraException exception) {
                super.onCameraError(exception);
                cancelWithError("CameraException Reason: " + exception.getReason(), exception);
            }

            @Override
            public void onPictureTaken(PictureResult result) {
                super.onPictureTaken(result);
                // The loading dialog stays up while the camera is released and the file is
                // written.
                showLoadingDialog(localize("R.string.message_loading"));
                resetCaptureControls();
                captureButton.setEnabled(false);

                try {
                    // The camera is released before saving; failures here are only printed, so the
                    // save still goes ahead.
                    cameraView.close();
                    cameraView.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Save file
                try {
                    File outputFile = new File(outputPath);
                    if (!outputFile.exists()) {
                        outputFile.createNewFile();
                    }
                    // FileOutputStream truncates an existing file, so a file left at the path is
                    // overwritten rather than appended to.
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    try {
                        fos.write(result.getData());
                    } finally {
                        // The stream is closed even when the write fails, and that exception then
                        // reaches the outer catch.
                        fos.close();
                    }
                } catch (Exception e) {
                    cancelWithError("Exception: " + e.toString(), e);
                    // Returning here stops the preview from starting for a file that was not
                    // written.
                    return;
                }

                Intent intent = new Intent(CameraActivity.this, VideoRecorderPreview.class);
                // The picture path travels in the video filename extra, and EXTRA_KEY_IMAGE is set
                // alongside it.
                intent.putExtra("EXTRA_VIDEO_FILENAME", outputPath);
                if (useInternalStorage) {
                    intent.putExtra("EXTRA_KEY_USE_INTERNAL", getIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL"));
                }
                intent.putExtra("EXTRA_KEY_IMAGE", true);
                startActivityForResult(intent, 452);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
    }

    public void onFlipClick(View view) {
        // Any facing other than BACK switches to BACK, so repeated clicks alternate between the
        // two cameras.
        if (cameraView.getFacing().equals(Facing.BACK)) {
            cameraView.setFacing(Facing.FRONT);
        } else {
            cameraView.setFacing(Facing.BACK);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is closed on every pause; onResume reopens it only if it was started after
        // permission was granted.
        cameraView.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        permissionHelper.onResume();
        // Reopens the camera after a pause, but only if the permission path has already opened it
        // once.
        if (cameraStarted) {
            cameraView.open();
        }
        // Each resume re-enables capture and shows the flip button unless a video recording is
        // running.
        if (cameraView != null && cameraView.isTakingVideo()) {
            hideFlipAndDisableCapture();
        } else {
            enableCaptureAndShowFlip();
        }
    }

}
