/*
 * Checks that both scanner activities finish with RESULT_OK and put the decoded text and a format
 * name into the result intent, each activity using its own decoder's naming. showCamera encodes a
 * barcode with ZXing, paints it into a bitmap, saves it as a PNG and points the system property
 * BarcodeScannerView.FRAME_PROPERTY at that file. scan then builds the activity and drains the
 * main looper. The property has to be set before scan runs, and it is cleared after every test.
 */
package com.cylara.mobiaudit.barcodeScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import me.dm7.barcodescanner.core.BarcodeScannerView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerActivitiesTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so frame.png never
     * collides between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void grantCamera() {
        // Granted before each test so the activities under test start with camera access already
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void clearFrame() {
        // System properties are global to the JVM, so leaving this set would hand the same frame
        // to any later test that builds a scanner view.
        System.clearProperty(BarcodeScannerView.FRAME_PROPERTY);
    }

    @Test
    public void theZBarScannerReturnsTheCodeWithItsZBarFormatName() throws Exception {
        showCamera("4006381333931", BarcodeFormat.EAN_13, 400, 200);

        ShadowActivity activity = shadowOf(scan(SimpleScannerActivity.class));

        assertEquals(Activity.RESULT_OK, activity.getResultCode());
        assertEquals("4006381333931", activity.getResultIntent().getStringExtra("SCAN_RESULT"));
        // The same kind of check expects "EAN13" here but "QR_CODE" in the next test: each
        // activity reports the format name of its own decoder.
        assertEquals("EAN13", activity.getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
    }

    @Test
    public void theZXingScannerReturnsTheCodeWithItsZXingFormatName() throws Exception {
        showCamera("https://127.0.0.1/shop/7", BarcodeFormat.QR_CODE, 300, 300);

        ShadowActivity activity = shadowOf(scan(ZxingScannerActivity.class));

        assertEquals(Activity.RESULT_OK, activity.getResultCode());
        assertEquals("https://127.0.0.1/shop/7", activity.getResultIntent().getStringExtra("SCAN_RESULT"));
        assertEquals("QR_CODE", activity.getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
    }

    private <T extends Activity> T scan(Class<T> activityClass) {
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        // Work posted to the main thread has to run before the result exists, so the looper is
        // idled before checking that the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return activity;
    }

    /** Writes the barcode as the picture the stand-in scanner view reads as its camera frame. */
    private void showCamera(String text, BarcodeFormat format, int width, int height) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
        // The bitmap takes its size from the matrix, not from the requested width and height, so
        // each matrix cell maps to exactly one pixel.
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Set cells become opaque black and clear cells opaque white, giving the decoder a
                // plain high-contrast image.
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        File file = folder.newFile("frame.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect and the pixels are read back
            // unchanged.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only the path is stored, so the file must still exist when the activity is built; the
        // TemporaryFolder rule deletes it only after the test.
        System.setProperty(BarcodeScannerView.FRAME_PROPERTY, file.getPath());
    }
}
