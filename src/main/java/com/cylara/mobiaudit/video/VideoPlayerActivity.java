/*
 * Plays one video described by Intent extras and reports how playback ended. onCreate reads the
 * path, start offset and display flags, builds the optional media controller and installs the
 * player listeners. onPause and onResume then pass the position back and forth through
 * savedPosition, and onResume is what actually starts playback. Back (only when canBeStopped),
 * completion with closeActivity, and any player error each finish the activity with a result
 * Intent whose result extra names the event and which echoes the callback extra.
 */
package com.cylara.mobiaudit.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.NEWmobiAudit.R;

public class VideoPlayerActivity extends Activity {
    private static final String TAG = VideoPlayerActivity.class.getName();
    private VideoView videoView;
    private ProgressBar progressBar;
    private MediaController mediaController;
    private int startTime;
    private String filePath;
    private boolean showMediaController;
    private boolean mediaControllerAutoHide = true;
    private boolean shouldHaveFF;
    private boolean canBeStopped;
    private boolean showInFullScreen;
    private boolean showInImmersiveMode;
    private boolean showLoading;
    private String whatToDoInTheEnd;
    private String callback;
    /**
     * Position in milliseconds, written by onPause and sought to by onResume; it starts at
     * startTime, so the first onResume begins at the requested offset.
     */
    private int savedPosition;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @SuppressLint("InlinedApi")
    public void toggleImmersiveMode() {
        // Each flag is flipped with XOR, so a second call undoes the first; if hide-navigation is
        // already set, this call clears it.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    public void setMediaControllerVisible(boolean visible) {
        // mediaController exists only when showMediaController was true, and the touch listener
        // that leads here is registered only in that case.
        mediaController.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void toggleMediaController() {
        setMediaControllerVisible(!mediaController.isShowing());
    }

    @Override
    public void onBackPressed() {
        // When canBeStopped is false, back is ignored entirely because super is not called.
        if (canBeStopped) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", "onBackPressed");
            // The position is in milliseconds, so the caller learns where playback stood when the
            // user left.
            returnIntent.putExtra("currentPosition", videoView.getCurrentPosition());
            returnIntent.putExtra("callback", callback);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        Intent video = getIntent();
        startTime = video.getIntExtra("startTime", 0);
        filePath = video.getStringExtra("filePath");
        showMediaController = video.getBooleanExtra("showMediaController", false);
        mediaControllerAutoHide = video.getBooleanExtra("mediaControllerAutoHide", true);
        shouldHaveFF = video.getBooleanExtra("shouldHaveFF", false);
        canBeStopped = video.getBooleanExtra("canBeStopped", false);
        showInFullScreen = video.getBooleanExtra("showInFullScreen", false);
        showInImmersiveMode = video.getBooleanExtra("showInImmersiveMode", false);
        showLoading = video.getBooleanExtra("showLoading", false);
        whatToDoInTheEnd = video.getStringExtra("whatToDoInTheEnd");
        callback = video.getStringExtra("callback");

        // requestWindowFeature must run before setContentView, which is why the full-screen setup
        // comes first.
        if(showInFullScreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.video_player);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && showInImmersiveMode) {
            toggleImmersiveMode();
        }

        videoView = (VideoView) findViewById(R.id.videoView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        Uri uri=Uri.parse(filePath);
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        // onResume seeks again to savedPosition, which holds this same value, before starting
        // playback.
        videoView.seekTo(startTime);
        savedPosition = startTime;

        if(showMediaController) {
            // The second argument decides whether the controller shows fast-forward and rewind
            // buttons.
            mediaController = new MediaController(this, shouldHaveFF) {
                @Override
                public void hide() {
                    // With auto-hide off, every hide request, including the timed one, becomes
                    // show(0), which keeps the controller on screen with no timeout.
                    if(mediaControllerAutoHide) {
                        super.hide();
                    } else {
                        show(0);
                    }
                }
            };
            if(mediaControllerAutoHide) {
                mediaController.setVisibility(View.GONE);
                videoView.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        toggleMediaController();
                        // Returning false leaves the touch unconsumed, so the VideoView still
                        // handles it.
                        return false;
                    }
                });
            } else {
                mediaController.setVisibility(View.VISIBLE);
                mediaController.show();
            }
            videoView.setMediaController(mediaController);
        }
        if(showLoading) {
            progressBar.setVisibility(View.VISIBLE);
        }
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // The progress bar is hidden on prepare whether or not showLoading made it
                // visible.
                progressBar.setVisibility(View.GONE);
            }
        });
        //WHAT TO DO IN THE END
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // A null action is mapped to an empty string because switching on a null String
                // throws NullPointerException; it then takes the default branch.
                switch (whatToDoInTheEnd == null ? "" : whatToDoInTheEnd){
                    case "closeActivity":
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", "onCompletionListener");
                        returnIntent.putExtra("callback", callback);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                        break;
                    case "restartVideo":
                        videoView.start();
                        break;
                    default:
                        // Calling start and then pause at once leaves playback paused rather than
                        // running again.
                        videoView.start();
                        videoView.pause();
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int error, int extra) {
                // The error and extra codes come straight from MediaPlayer and are returned
                // unchanged with RESULT_CANCELED.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", "onErrorListener");
                returnIntent.putExtra("error", error);
                returnIntent.putExtra("extra", extra);
                returnIntent.putExtra("callback", callback);
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and the completion listener is not called.
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Any exception from the player here is swallowed, so pausing does not fail the lifecycle
        // call.
        try {
            if (videoView != null) {
                savedPosition = videoView.getCurrentPosition();
                videoView.pause();
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (videoView != null) {
                // onResume also runs right after onCreate, so this seek and start are what begin
                // playback on first launch.
                videoView.seekTo(savedPosition);
                videoView.start();
            }
        } catch (Exception e) {

        }
    }
}
