/*
 * Shows a captured file for review and reports the user's choice. onCreate displays the file named
 * by EXTRA_VIDEO_FILENAME, either as an EXIF-rotated image when EXTRA_KEY_IMAGE is true or as a
 * video that starts playing once prepared. Back is ignored, so only the OK and Cancel buttons end
 * the activity: OK returns the file name and EXTRA_KEY_USE_INTERNAL with RESULT_OK, and Cancel
 * returns RESULT_CANCELED.
 */
package com.cylara.mobiaudit.videoRecorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.exifinterface.media.ExifInterface;

import com.NEWmobiAudit.R;

import java.io.IOException;

public class VideoRecorderPreview extends AppCompatActivity {
    private VideoView videoView;
    private Bitmap imageBitmap;

    public static int getImageRotation(String path) {
        ExifInterface exif = null;
        // Any orientation other than 3, 6 or 8, including the mirrored EXIF values, leaves the
        // result at 0.
        int rotation = 0;
        try {
            try {
                // If the file can't be read, exif stays null, and the exception from the next call
                // is caught by the outer block, so the method returns 0.
                exif = new ExifInterface(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // EXIF orientation: 3 = rotated 180, 6 = rotated 90, 8 = rotated 270
            int orientation = exif.getAttributeInt("Orientation", 0);
            switch (orientation) {
                case 6:
                    rotation = 90;
                    break;
                case 3:
                    rotation = 180;
                    break;
                case 8:
                    rotation = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotation;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recorder_preview);

        Intent intent = getIntent();
        String filename = intent.getStringExtra("EXTRA_VIDEO_FILENAME");

        ImageView imageView = findViewById(R.id.image);
        videoView = findViewById(R.id.video);

        if (getIntent().getBooleanExtra("EXTRA_KEY_IMAGE", false)) {
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

            Bitmap bitmap = BitmapFactory.decodeFile(filename);
            Matrix matrix = new Matrix();
            matrix.postRotate(getImageRotation(filename));
            // The matrix turns the decoded bitmap upright; at 90 degrees a 4000x3000 photo becomes
            // 3000x4000, and true turns on filtering.
            imageBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            imageView.setImageBitmap(imageBitmap);
        } else {
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(Uri.parse(filename));
            MediaController mediaController = new MediaController(this);
            videoView.setMediaController(mediaController);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Playback starts as soon as the video is prepared, without waiting for the
                    // user.
                    mediaPlayer.start();
                }
            });
            // The controller is shown for 2000 ms and then hides by itself.
            mediaController.show(2000);
        }
    }

    public void buttonClickOk(View view) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("EXTRA_VIDEO_FILENAME", getIntent().getStringExtra("EXTRA_VIDEO_FILENAME"));
        // The internal key is echoed even when it was absent, in which case the extra holds null.
        returnIntent.putExtra("EXTRA_KEY_USE_INTERNAL", getIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL"));
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    public void buttonClickCancel(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
