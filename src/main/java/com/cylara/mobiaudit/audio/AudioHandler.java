/*
 * Runs a screen that records one audio clip from the microphone, plays it back for preview, and
 * returns the clip's duration to the caller. The start, done and preview buttons all go to one
 * click handler, which switches on the integer state: 1 before anything is recorded, 2 while
 * recording, 3 once a clip exists, and 4 while that clip plays back. Recorder and player are
 * created lazily and released through null-checking helpers, so the back press, done and destroy
 * paths can each call them again. Recording waits on the RECORD_AUDIO permission handled by
 * PermissionRequester.
 */
package com.cylara.mobiaudit.audio;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.files.AppFiles;
import com.cylara.mobiaudit.files.FileStorage;
import com.cylara.mobiaudit.files.PathValidator;
import com.cylara.mobiaudit.model.ShopperSettings;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.permissions.OnPermissionsDenied;
import com.cylara.mobiaudit.permissions.PermissionRequester;
import com.cylara.mobiaudit.survey.AudioAttachment;

import java.io.IOException;

public class AudioHandler extends AppCompatActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener,
        DialogInterface.OnClickListener {

    /**
     * Static, so it is shared by every instance; each start press overwrites it, and preview plays
     * whatever path the last recording used.
     */
    private static String outputPath;
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;

    private ImageButton doneButton, startButton, previewButton;
    private Chronometer chronometer;

    private boolean useInternalStorage;
    /**
     * Holds 1, 2, 3 or 4 as set in onCreate, onClick and onCompletion; each button's behaviour
     * depends on it.
     */
    private int state;

    private PermissionRequester permissionHelper;

    public AudioHandler() {
        // Default target under the app files directory; every start press replaces it before
        // recording begins.
        outputPath = AppFiles.getFilesDir().getAbsolutePath() + "/audiorecordtest.mp4";
    }

    /**
     * Nulling the field makes repeat calls a no-op, and onClick relies on a null player to detect
     * a failed playback start.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Same null guard as releasePlayer, so onBackPressed followed by onDestroy releases the
     * recorder only once.
     */
    private void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when no valid audio was captured; the recorder is still released.
            }
            recorder.release();
            recorder = null;
        }
    }

    private String translate(String key) {
        return LocalizationManager.getInstance().lookup(key);
    }

    /**
     * The length extra is the chronometer's displayed text (for example "00:12"), not a number of
     * milliseconds.
     */
    private void finishWithResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("length", chronometer.getText());
        if (useInternalStorage) {
            // Returns the caller's own file name so it can find the clip it asked for.
            returnIntent.putExtra("EXTRA_KEY_USE_INTERNAL", getIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL"));
        }
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        permissionHelper.onSettingsResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Cleanup runs after super; onDestroy calls both helpers again and finds nothing left to
        // release.
        super.onBackPressed();
        releasePlayer();
        stopRecording();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audioStart:
                switch (state) {
                    // Starting a new recording from playback releases the player first, because
                    // the new recording may write to the same file.
                    case 4:
                        releasePlayer();
                        // fall through
                    case 1:
                    case 3:
                        Intent intent = getIntent();
                        if (intent.hasExtra("EXTRA_KEY_USE_INTERNAL")) {
                            String filename = intent.getStringExtra("EXTRA_KEY_USE_INTERNAL");
                            PathValidator.validate(filename);
                            // The survey's folder is made first: the first capture of a survey has none yet.
                            FileStorage.fileExists(true, filename);
                            // The path comes from FileStorage for the validated name, and
                            // useInternalStorage makes finishWithResult echo that name back.
                            outputPath = FileStorage.getFile(true, filename).getPath();
                            useInternalStorage = true;
                        } else {
                            Parcelable parcelableExtra = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                            String outputUri;
                            // Falls back to AudioAttachment's URI when EXTRA_OUTPUT is missing or
                            // is not a Uri.
                            if (parcelableExtra == null || !(parcelableExtra instanceof Uri))
                                outputUri = AudioAttachment.getOutputUri(9).toString();
                            else
                                outputUri = ((Uri) parcelableExtra).getPath();

                            outputPath = outputUri.replace("file://", "");
                        }
                        // When preparing or starting fails, state stays where it was and the
                        // chronometer is not started, so the user can press start again.
                        if (startRecording()) {
                            state = 2;
                            // Resetting the base makes the display count from zero for each new
                            // take.
                            chronometer.setBase(SystemClock.elapsedRealtime());
                            chronometer.start();
                            startButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_normal));
                        }
                        break;
                    case 2:
                        startButton.setImageDrawable(getResources().getDrawable(R.drawable.record_normal));
                        // State 3 lets preview play the file just written and lets a later start
                        // press record over it.
                        state = 3;
                        chronometer.stop();
                        stopRecording();
                        break;
                }
                break;
            case R.id.audioDone:
                // Stopping first freezes the text that finishWithResult sends back as the length.
                chronometer.stop();
                switch (state) {
                    case 4:
                        releasePlayer();
                        // fall through
                    case 3:
                    case 2:
                        // Only state 2 has a live recorder; state 4 reaches here by falling
                        // through from releasing the player.
                        if (state == 2) {
                            stopRecording();
                        }
                        finishWithResult();
                        break;
                    // Nothing was recorded, so the caller gets RESULT_CANCELED with no extras.
                    case 1:
                        final Intent returnIntent = new Intent();
                        setResult(RESULT_CANCELED, returnIntent);
                        finish();
                        break;
                }
                break;
            case R.id.audioPreview:
                switch (state) {
                    case 4:
                        previewButton.setImageDrawable(getResources().getDrawable(R.drawable.play_normal));
                        releasePlayer();
                        state = 3;
                        break;
                    case 3:
                        startPlayback();
                        // startPlayback nulls the player when setDataSource or prepare throws, so
                        // on failure the state stays 3 and the icon is unchanged.
                        if (player != null) {
                            previewButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_preview_normal));
                            state = 4;
                        }
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), translate("R.string.audio_handler_already_recording"), Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), translate("R.string.audio_handler_record_first"), Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        previewButton.setImageDrawable(getResources().getDrawable(R.drawable.play_normal));
        releasePlayer();
        state = 3;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.audio_recorder);
        startButton = findViewById(R.id.audioStart);
        startButton.setOnClickListener(this);

        // Starts in the state where preview only shows a "record first" message and done cancels.
        state = 1;
        doneButton = findViewById(R.id.audioDone);
        doneButton.setOnClickListener(this);

        previewButton = findViewById(R.id.audioPreview);
        previewButton.setOnClickListener(this);

        chronometer = findViewById(R.id.audioChrono);

        permissionHelper = new PermissionRequester(this, new String[]{Manifest.permission.RECORD_AUDIO});
        // finish() runs when the helper gives up on the permission for good. The other callback
        // shows the closing message after a single denial.
        permissionHelper.setFinalDenyCallback(new OnPermissionsDenied() {
            @Override
            public void onDenied() {
                finish();
            }
        });
        permissionHelper.setDeniedCallback(new OnPermissionsDenied() {
            @Override
            public void onDenied() {
                permissionHelper.showError(translate("ma_permissions_audio_recorder_closing"));
            }
        });
        // On the European setting the permission check is skipped, and the closing message is
        // shown straight away.
        if (ShopperSettings.getInstance().isEuropean()) {
            permissionHelper.showError(translate("ma_permissions_audio_recorder_closing"));
        } else {
            permissionHelper.checkPermissions();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        permissionHelper.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both helpers check for null, so this is safe even when nothing is open or the back press
        // already released everything.
        releasePlayer();
        stopRecording();
        super.onDestroy();
    }

    /**
     * Uses the shared outputPath. On IOException the player is released and the method returns
     * quietly, leaving player null for the caller to check.
     */
    private void startPlayback() {
        player = new MediaPlayer();
        try {
            player.setDataSource(outputPath);
            player.setOnCompletionListener(this);
            player.prepare();
            player.start();
        } catch (IOException e) {
            releasePlayer();
        }
    }

    /**
     * Returns true only when both prepare and start succeed; on either failure the recorder is
     * released and nulled, so stopRecording has nothing to stop.
     */
    private boolean startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // 24000 Hz sampling, and 36 * 1024 = 36864 bits per second of AAC inside an MPEG-4
        // container.
        recorder.setAudioSamplingRate(24000);
        recorder.setAudioEncodingBitRate(36 * 1024);
        // outputPath must already hold the target chosen in onClick, because the recorder writes
        // to it when it starts.
        recorder.setOutputFile(outputPath);

        try {
            recorder.prepare();
        } catch (IOException e) {
            recorder.release();
            recorder = null;
            return false;
        }

        try {
            recorder.start();
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), translate("R.string.audio_handler_already_used"), Toast.LENGTH_SHORT).show();
            recorder.release();
            recorder = null;
            return false;
        }

        return true;
    }

}
