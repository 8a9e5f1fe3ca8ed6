// Stand-in for the me.dm7 barcode scanner's ZBarScannerView (me.dm7.barcodescanner is not served, ZBar is native and there is no camera here): decodes the picture standing in for the camera frame with ZXing core.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.core.BarcodeScannerView;

/**
 * Hands each barcode found in the camera frame (see BarcodeScannerView for where the frame comes
 * from) to the result handler, looking only for the formats set. The barcode is reported as the
 * first of those formats that ZXing's format matches (EAN13 before ISBN13 when both are set).
 */
public class ZBarScannerView extends BarcodeScannerView {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private List<BarcodeFormat> formats;
    private ResultHandler resultHandler;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /**
     * Called once the formats are set, as the app always sets them before starting the camera.
     */
    @Override
    protected void onFrame(Bitmap frame) {
        List<com.google.zxing.BarcodeFormat> zxingFormats = new ArrayList<>();
        for (BarcodeFormat format : formats) {
            if (format.zxingFormat != null) {
                zxingFormats.add(format.zxingFormat);
            }
        }
        com.google.zxing.Result found = decode(frame, zxingFormats);
        if (found == null || resultHandler == null) {
            return;
        }
        for (BarcodeFormat format : formats) {
            if (format.zxingFormat == found.getBarcodeFormat()) {
                resultHandler.handleResult(new Result(found.getText(), format));
                return;
            }
        }
    }
}
