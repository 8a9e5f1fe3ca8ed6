/*
 * Runs the runtime-permission flow for one fixed permission set on an AppCompatActivity.
 * checkPermissions either reports success or requests the permissions, showing a rationale dialog
 * first when Android says one is due. onPermissionsResult and onSettingsResult only set flags, and
 * onResume turns those flags into the next step, so the host must forward
 * onRequestPermissionsResult, onActivityResult and onResume. After two failed requests, a dialog
 * offers the app settings screen. All dialogs share OptionDialogFragment's static last tag and
 * listeners, and onClick reads the tag to tell the dialogs apart.
 */
package com.cylara.mobiaudit.permissions;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.OptionDialogFragment;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

public class PermissionRequester implements DialogInterface.OnClickListener {
    private final AppCompatActivity activity;
    private final String[] permissions;
    /**
     * Results are matched only by this code, so it must differ from the host's other request
     * codes.
     */
    private int requestCode = 123;
    /**
     * Counts requests since creation or since the last trip to app settings. onPermissionsResult
     * compares it with 2.
     */
    private int requestAttempts = 0;
    private boolean showFinalErrorPending;
    private OnPermissionsGranted grantedCallback;
    private OnPermissionsDenied finalDenyCallback;
    /**
     * Set once notifyGranted runs and never cleared. isGranted returns it.
     */
    private boolean finished;
    private int settingsRequestCode = 12;
    private boolean returnedFromSettings;
    private boolean showRationalePending;
    private OnPermissionsDenied deniedCallback;

    public PermissionRequester(AppCompatActivity activity, String[] perms) {
        this.activity = activity;
        this.permissions = perms;
    }

    private boolean shouldShowRationale(String[] permissions) {
        for (String permission : permissions) {
            // One permission needing a rationale is enough to show the dialog for the whole set.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    private String localize(String key) {
        return LocalizationManager.getInstance().lookup(key);
    }

    private void notifyGranted() {
        // Set before the callback runs, so isGranted already returns true inside it.
        finished = true;
        if (grantedCallback != null) {
            grantedCallback.onGranted();
        }
    }

    private void requestPermissions() {
        // Incremented before the request, so the result handler sees this attempt counted.
        requestAttempts++;
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    private void openAppSettings() {
        // Resetting the count gives two fresh request attempts after returning from settings.
        requestAttempts = 0;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI points the settings screen at this app's own details page.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, settingsRequestCode);
    }

    private void requestOrShowRationale() {
        if (shouldShowRationale(permissions)) {
            showRationaleDialog();
        } else {
            requestPermissions();
        }
    }

    private void showDeniedDialog() {
        // The tag is set before showing because onClick picks its action from the last tag. Here
        // OK opens settings and Cancel runs cancelListener.
        OptionDialogFragment
                .setLastTag("DIALOG_MAIN_PERMISSIONS_NOT_GRANTED");
        OptionDialogFragment dialog = OptionDialogFragment
                .newInstance();
        dialog.setTitle(activity.getString(R.string.app_name));
        dialog.setMessage(localize("ma_permissions_grant_from_settings"));
        dialog.setOkText(localize("ma_menu_settings"));
        dialog.setCancelText(localize("ma_button_cancel"));
        OptionDialogFragment.setPositiveListener(this);
        OptionDialogFragment.setNegativeListener(cancelListener);
        dialog.show(activity.getSupportFragmentManager(),
                "showMainPermissionsNotGrantedError");
    }

    private void showRationaleDialog() {
        OptionDialogFragment
                .setLastTag("DIALOG_MAIN_PERMISSIONS_RATIONALE");
        OptionDialogFragment dialog = OptionDialogFragment
                .newInstance();
        dialog.setTitle(activity.getString(R.string.app_name));
        dialog.setMessage(localize("ma_permissions_rationale"));
        dialog.setOkText(localize("ma_maj_button_retry"));
        dialog.setCancelText(null);
        OptionDialogFragment.setPositiveListener(this);
        dialog.show(activity.getSupportFragmentManager(),
                "showMainPermissionsRationale");
    }

    /**
     * Reports success when all permissions are granted, otherwise requests them or shows the
     * rationale dialog first.
     */
    public void checkPermissions() {
        if (!hasAllPermissions()) {
            requestOrShowRationale();
        } else {
            notifyGranted();
        }
    }

    /**
     * @param code The code that will be used to check the result of passing this code to
     * startActivityForResult in onActivityResult
     */
    public void setSettingsRequestCode(int code) {
        settingsRequestCode = code;
    }

    /**
     * @param data Not used.
     */
    public void onSettingsResult(int requestCode, int code, Intent data) {
        // This only marks the return from settings; the permission check waits for onResume. The
        // result code and data are ignored.
        if (requestCode == settingsRequestCode) {
            returnedFromSettings = true;
        }
    }

    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode) {
            // Starts false for an empty result array, as when a request is interrupted, so that
            // case counts as a denial. Only grantResults decides the outcome; the permissions
            // argument is not read.
            boolean allGranted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                notifyGranted();
            } else {
                // Trace: checkPermissions makes attempt 1, and a denial sets the rationale flag.
                // onResume then requests again, directly or through Retry, as attempt 2. A second
                // denial sets the final-error flag, which shows the settings dialog.
                if (requestAttempts < 2) {
                    showRationalePending = true;
                } else {
                    showFinalErrorPending = true;
                }
            }
        }
    }

    /**
     * @param code This will be used in the request permissions attempts to recognize the proper code
     * in onRequestPermissionsResult
     */
    public void setRequestCode(int code) {
        requestCode = code;
    }

    /**
     * Called when the settings dialog is cancelled or the user returns from the settings without
     * granting the required permissions.
     */
    public void setDeniedCallback(
            OnPermissionsDenied deniedCallback) {
        this.deniedCallback = deniedCallback;
    }

    public void setGrantedCallback(OnPermissionsGranted grantedCallback) {
        this.grantedCallback = grantedCallback;
    }

    public void setFinalDenyCallback(
            OnPermissionsDenied finalDenyCallback) {
        this.finalDenyCallback = finalDenyCallback;
    }

    public boolean hasAllPermissions() {
        // An empty permission array counts as all granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean isGranted() {
        // Reflects the last notifyGranted, not a live check. hasAllPermissions gives the current
        // state.
        return finished;
    }

    public void onResume() {
        // Checked first. On return from settings, a still-missing permission runs deniedCallback;
        // otherwise the granted path runs.
        if (returnedFromSettings) {
            returnedFromSettings = false;
            if (!hasAllPermissions()) {
                if (deniedCallback != null) {
                    deniedCallback.onDenied();
                }
            } else {
                notifyGranted();
            }
        }

        // Dialogs queued by onPermissionsResult are shown here, once the activity has resumed.
        if (showFinalErrorPending) {
            showFinalErrorPending = false;
            showDeniedDialog();
        }

        if (showRationalePending) {
            showRationalePending = false;
            requestOrShowRationale();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // There are three separate tag checks, and a tag value matches at most one of them, so one
        // click does one thing.
        if ("DIALOG_MAIN_PERMISSIONS_NOT_GRANTED"
                .equals(OptionDialogFragment
                        .getLastTag())) {
            openAppSettings();
        }

        if ("DIALOG_MAIN_PERMISSIONS_RATIONALE"
                .equals(OptionDialogFragment
                        .getLastTag())) {
            requestPermissions();
        }

        if ("DIALOG_MAIN_PERMISSIONS_NOT_GRANTED_FINAL"
                .equals(OptionDialogFragment
                        .getLastTag())) {
            if (finalDenyCallback != null) {
                finalDenyCallback.onDenied();
            }
        }
    }

    public void showError(String message) {
        // Shows a Close-labelled dialog whose OK button runs finalDenyCallback through onClick.
        showFinalError(message, localize("ma_button_close"));
    }

    public void showFinalError(String message, String okText) {
        // This tag routes the OK click in onClick to finalDenyCallback. The cancel text is null.
        OptionDialogFragment
                .setLastTag("DIALOG_MAIN_PERMISSIONS_NOT_GRANTED_FINAL");
        OptionDialogFragment errorDialog = OptionDialogFragment.newInstance();
        errorDialog.setTitle(activity.getString(R.string.app_name));
        errorDialog.setMessage(message);
        errorDialog.setOkText(okText);
        errorDialog.setCancelText(null);
        OptionDialogFragment.setPositiveListener(this);
        errorDialog.show(activity.getSupportFragmentManager(),
                "showMainPermissionsNotGrantedErrorFinal");
    }

    /**
     * Negative listener for the settings dialog. Cancelling there ends the flow through
     * deniedCallback without another request.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (deniedCallback != null) {
                deniedCallback.onDenied();
            }
        }
    };
}
