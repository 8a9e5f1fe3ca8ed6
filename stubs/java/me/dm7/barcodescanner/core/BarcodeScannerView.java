// Stand-in for the me.dm7 barcode scanner's BarcodeScannerView (me.dm7.barcodescanner is not served and there is no camera here): the "camera" is a picture file, decoded with ZXing core.
package me.dm7.barcodescanner.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * A scanner view whose camera frame is one picture: the image file whose path the system
 * property {@link #FRAME_PROPERTY} ("me.dm7.barcodescanner.frame") names, set for example by a
 * test with System.setProperty. startCamera() posts the reading of that file to the main thread,
 * as a camera hands over its preview frames, and the subclass decodes it; stopCamera() drops a
 * frame not yet handled. With no property, no file or no picture in it the camera sees no barcode
 * and no result arrives. The file is read with BitmapFactory, so under Robolectric the test needs
 * the native graphics mode (@GraphicsMode(NATIVE)).
 */
public abstract class BarcodeScannerView extends FrameLayout {

    public static final String FRAME_PROPERTY = "me.dm7.barcodescanner.frame";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingFrame;

    public BarcodeScannerView(Context context) {
        super(context);
    }

    public void startCamera() {
        stopCamera();
        final String path = System.getProperty(FRAME_PROPERTY);
        pendingFrame = new Runnable() {
            @Override
            public void run() {
                pendingFrame = null;
                Bitmap frame = path == null ? null : readFrame(path);
                if (frame != null) {
                    onFrame(frame);
                }
            }
        };
        handler.post(pendingFrame);
    }

    private static Bitmap readFrame(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public void stopCamera() {
        if (pendingFrame != null) {
            handler.removeCallbacks(pendingFrame);
            pendingFrame = null;
        }
    }

    /**
     * The picture has no preview sizes to choose from, so the tolerance changes nothing here.
     */
    public void setAspectTolerance(float aspectTolerance) {
    }

    /**
     * Called on the main thread with the camera frame.
     */
    protected abstract void onFrame(Bitmap frame);

    /**
     * Decodes the frame with ZXing core, looking only for the given formats (all when null).
     * Returns null when the frame shows no barcode of those formats.
     */
    protected static Result decode(Bitmap frame, Collection<BarcodeFormat> formats) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        MultiFormatReader reader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (formats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
