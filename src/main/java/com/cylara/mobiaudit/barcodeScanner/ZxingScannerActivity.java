/*
 * Shows a ZXing camera scanner once camera permission is granted and finishes with the first
 * barcode it decodes. The flow matches the ZBar screen: PermissionRequester's granted callback
 * builds the view with thirteen formats, and it also relaxes the aspect tolerance when the device
 * maker reads "HUAWEI". onResume and onPause start and stop the camera. The result is returned as
 * text plus format name.
 */
package com.cylara.mobiaudit.barcodeScanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import com.cylara.mobiaudit.biometricPromptLockScreen.BiometricPromptLockScreen;
import com.cylara.mobiaudit.model.ShopperSettings;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.permissions.OnPermissionsDenied;
import com.cylara.mobiaudit.permissions.OnPermissionsGranted;
import com.cylara.mobiaudit.permissions.PermissionRequester;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.util.Arrays;

public class ZxingScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private static final String LOG_TAG = ZxingScannerActivity.class.toString();

    private ZXingScannerView scannerView;

    private PermissionRequester permissionHelper;

    private String translate(String key) {
        return LocalizationManager.getInstance().lookup(key);
    }

    /**
     * Sets the "SCAN_RESULT" and "SCAN_RESULT_FORMAT" extras, and then finishes, so each launch
     * returns at most one code.
     */
    private void returnResult(String scanResultFormat, String scanResult) {
        final Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", scanResult);
        intent.putExtra("SCAN_RESULT_FORMAT", scanResultFormat);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void handleResult(Result rawResult) {
        String resultString = rawResult.getText();
        BarcodeFormat resultFormat = rawResult.getBarcodeFormat();
        // The enum constant name is the format string, for example "QR_CODE" or "EAN_13".
        returnResult(resultFormat.toString(), resultString);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results from the system settings screen to the helper so it can check the
        // permission again.
        permissionHelper.onSettingsResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        if (ShopperSettings.getInstance().isEuropean()) {
            finish();
        }
        permissionHelper = new PermissionRequester(this, new String[]{Manifest.permission.CAMERA});
        permissionHelper.setGrantedCallback(new OnPermissionsGranted() {
            @Override
            public void onGranted() {
                // Created only on grant, so lifecycle methods must tolerate a null scannerView
                // before then.
                scannerView = new ZXingScannerView(ZxingScannerActivity.this);
                // Thirteen formats are enabled; codes outside this list are ignored by the
                // decoder.
                scannerView.setFormats(Arrays.asList(
                        BarcodeFormat.UPC_A,
                        BarcodeFormat.UPC_E,
                        BarcodeFormat.EAN_13,
                        BarcodeFormat.EAN_8,
                        BarcodeFormat.RSS_14,
                        BarcodeFormat.CODE_39,
                        BarcodeFormat.CODE_93,
                        BarcodeFormat.CODE_128,
                        BarcodeFormat.ITF,
                        BarcodeFormat.CODABAR,
                        BarcodeFormat.QR_CODE,
                        BarcodeFormat.DATA_MATRIX,
                        BarcodeFormat.PDF_417));
                // An exact, case-sensitive match on Build.MANUFACTURER; every other maker keeps
                // the view's default tolerance.
                if ("HUAWEI".equals(android.os.Build.MANUFACTURER)) {
                    scannerView.setAspectTolerance(0.5f);
                }
                setContentView(scannerView);
            }
        });
        permissionHelper.setFinalDenyCallback(new OnPermissionsDenied() {
            @Override
            public void onDenied() {
                finish();
            }
        });
        permissionHelper.setDeniedCallback(new OnPermissionsDenied() {
            @Override
            public void onDenied() {
                permissionHelper.showError(translate("ma_permissions_barcode_scanner_closing"));
            }
        });
        // Callbacks are already registered, so the outcome of this check reaches them.
        permissionHelper.checkPermissions();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        // The lock-screen object is built with this activity and no reference to it is kept here.
        new BiometricPromptLockScreen(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Skips the stop when the permission was never granted and so the view does not exist.
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        permissionHelper.onResume();
        // The camera is restarted and the handler is reattached on each resume, but only after the
        // helper reports the permission granted.
        if (permissionHelper.isGranted()) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

}
