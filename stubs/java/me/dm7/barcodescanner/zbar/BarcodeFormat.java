// Stand-in for the me.dm7 barcode scanner's ZBar BarcodeFormat (me.dm7.barcodescanner is not served; the stand-in ZBarScannerView decodes with ZXing core): the ZBar symbologies the app asks for.
package me.dm7.barcodescanner.zbar;

/**
 * A ZBar symbology, named as its constant, with the ZXing format that decodes it (none for
 * PARTIAL, which ZXing never reports).
 */
public final class BarcodeFormat {

    public static final BarcodeFormat PARTIAL = new BarcodeFormat("PARTIAL", null);
    public static final BarcodeFormat EAN8 = new BarcodeFormat("EAN8", com.google.zxing.BarcodeFormat.EAN_8);
    public static final BarcodeFormat UPCE = new BarcodeFormat("UPCE", com.google.zxing.BarcodeFormat.UPC_E);
    public static final BarcodeFormat EAN13 = new BarcodeFormat("EAN13", com.google.zxing.BarcodeFormat.EAN_13);
    public static final BarcodeFormat ISBN13 = new BarcodeFormat("ISBN13", com.google.zxing.BarcodeFormat.EAN_13);
    public static final BarcodeFormat I25 = new BarcodeFormat("I25", com.google.zxing.BarcodeFormat.ITF);
    public static final BarcodeFormat DATABAR = new BarcodeFormat("DATABAR", com.google.zxing.BarcodeFormat.RSS_14);
    public static final BarcodeFormat DATABAR_EXP = new BarcodeFormat("DATABAR_EXP", com.google.zxing.BarcodeFormat.RSS_EXPANDED);
    public static final BarcodeFormat CODABAR = new BarcodeFormat("CODABAR", com.google.zxing.BarcodeFormat.CODABAR);
    public static final BarcodeFormat CODE39 = new BarcodeFormat("CODE39", com.google.zxing.BarcodeFormat.CODE_39);
    public static final BarcodeFormat PDF417 = new BarcodeFormat("PDF417", com.google.zxing.BarcodeFormat.PDF_417);
    public static final BarcodeFormat QRCODE = new BarcodeFormat("QRCODE", com.google.zxing.BarcodeFormat.QR_CODE);
    public static final BarcodeFormat CODE93 = new BarcodeFormat("CODE93", com.google.zxing.BarcodeFormat.CODE_93);
    public static final BarcodeFormat CODE128 = new BarcodeFormat("CODE128", com.google.zxing.BarcodeFormat.CODE_128);

    private final String name;
    final com.google.zxing.BarcodeFormat zxingFormat;

    private BarcodeFormat(String name, com.google.zxing.BarcodeFormat zxingFormat) {
        this.name = name;
        this.zxingFormat = zxingFormat;
    }

    public String getName() {
        return name;
    }
}
