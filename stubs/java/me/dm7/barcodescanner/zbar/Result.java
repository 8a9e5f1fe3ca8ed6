// Stand-in for the me.dm7 barcode scanner's ZBar Result (me.dm7.barcodescanner is not served): one barcode the stand-in ZBarScannerView found.
package me.dm7.barcodescanner.zbar;

/**
 * The text of a barcode and its format.
 */
public class Result {

    private final String contents;
    private final BarcodeFormat barcodeFormat;

    Result(String contents, BarcodeFormat barcodeFormat) {
        this.contents = contents;
        this.barcodeFormat = barcodeFormat;
    }

    public String getContents() {
        return contents;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }
}
