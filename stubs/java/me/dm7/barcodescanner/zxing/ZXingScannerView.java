// Stand-in for the me.dm7 barcode scanner's ZXingScannerView (me.dm7.barcodescanner is not served and there is no camera here): decodes the picture standing in for the camera frame with ZXing core.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.List;

import me.dm7.barcodescanner.core.BarcodeScannerView;

/**
 * Hands each barcode found in the camera frame (see BarcodeScannerView for where the frame comes
 * from) to the result handler, looking only for the formats set.
 */
public class ZXingScannerView extends BarcodeScannerView {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private List<BarcodeFormat> formats;
    private ResultHandler resultHandler;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    protected void onFrame(Bitmap frame) {
        Result result = decode(frame, formats);
        if (result != null && resultHandler != null) {
            resultHandler.handleResult(result);
        }
    }
}
