/*
 * Turns a click on a view whose tag holds an Exception into an error report. The stack trace is
 * shown in a ShowTextActivity screen and copied to the clipboard. The activity passed to the
 * constructor is used both to start that screen and to reach the clipboard service.
 */
package com.cylara.mobiaudit.common;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.cylara.mobiaudit.model.localization.LocalizationManager;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ErrorMessageClickListener implements View.OnClickListener {

    private final FragmentActivity activity;

    public ErrorMessageClickListener(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Copies the text under the clip label "Error Message" and confirms with a long localized
     * toast. On API levels below Honeycomb it returns at once, so nothing is copied and no toast
     * is shown.
     */
    private void copyToClipboard(String theString) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText("Error Message", theString);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this.activity, getLocalizedString("ma_error_more_copied"), Toast.LENGTH_LONG).show();
    }

    private String getLocalizedString(String theResourceId) {
        return LocalizationManager.getInstance().lookup(theResourceId);
    }

    /**
     * The EXTRA_MESSAGE and EXTRA_TITLE extras carry the text and a localized title to the
     * activity that displays them.
     */
    private void showErrorDetails(String theString) {
        Intent intent = new Intent(activity, ShowTextActivity.class);
        intent.putExtra("EXTRA_MESSAGE", theString);
        intent.putExtra("EXTRA_TITLE", getLocalizedString("ma_show_error_title"));
        activity.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (activity == null) {
            return;
        }
        Object tag = v.getTag();
        // A tag of any other type, or no tag, makes the click do nothing. The same stack trace
        // string feeds both the details screen and the clipboard.
        if(tag instanceof Exception){
            String msg = ExceptionUtils.getStackTrace((Exception)tag);
            showErrorDetails(msg);
            copyToClipboard(msg);
        }
    }

}
