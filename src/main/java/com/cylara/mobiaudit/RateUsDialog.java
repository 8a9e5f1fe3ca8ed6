/*
 * Shows a three-button rating prompt and forwards each button press to a listener. Its texts
 * default to English and can be replaced through setters before the dialog is shown. The texts are
 * written to the instance state and read back when the dialog is recreated, so they survive a
 * configuration change.
 */
package com.cylara.mobiaudit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;

public class RateUsDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = RateUsDialog.class.getName();

    public static void trackEvent(String action) {

    }

    /**
     * Positive maps to onRate, negative to onNeverRemind and neutral to onRemindLater.
     */
    public interface RateUsListener {
        void onRate();

        void onNeverRemind();

        void onRemindLater();
    }

    private String title = "Rate this app";
    private String message = "If you enjoy this app, please take a moment to rate it.";
    private String okText = "OK";
    private String neutralText = "Remind me later";
    private String cancelText = "Don't remind me";

    /**
     * With no listener set, button presses are ignored.
     */
    private RateUsListener listener;

    public static RateUsDialog newInstance() {
        return new RateUsDialog();
    }

    public void setListener(RateUsListener listener) {
        this.listener = listener;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNeutralText(String neutralText) {
        this.neutralText = neutralText;
    }

    public void setOkText(String okText) {
        this.okText = okText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener == null)
            return;
        // Any other button code matches no case, so no call is made.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                listener.onRemindLater();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                listener.onNeverRemind();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                listener.onRate();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	BaseApplication.getInstance().applyLocaleSetting();
    	
        // On recreation the saved texts replace the defaults; these keys must match those written
        // in onSaveInstanceState.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("TITLE");
            message = savedInstanceState.getString("MESSAGE");
            okText = savedInstanceState.getString("OKBUTTON");
            cancelText = savedInstanceState.getString("CANCELBUTTON");
            neutralText = savedInstanceState.getString("NEUTRALBUTTON");
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),
                R.style.MyDialogNoTitleStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        // The fragment itself handles all three buttons through onClick.
        builder.setPositiveButton(okText, this);
        builder.setNeutralButton(neutralText, this);
        builder.setNegativeButton(cancelText, this);
        // Cancelling by back press or an outside touch goes to the fragment's cancel handling, not
        // onClick, so no listener method runs.
        builder.setOnCancelListener(this);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("TITLE", title);
        outState.putString("MESSAGE", message);
        outState.putString("OKBUTTON", okText);
        outState.putString("CANCELBUTTON", cancelText);
        outState.putString("NEUTRALBUTTON", neutralText);

        super.onSaveInstanceState(outState);
    }

}
