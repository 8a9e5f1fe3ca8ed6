/*
 * Shows a time picker preset to the hour and minute passed to configure, with Cancel and Clear
 * buttons labelled through the localization lookup. configure must be called before the dialog is
 * created, since the listeners and the time are held only in fields. Cancel and the back key go to
 * cancelListener and Clear goes to clearListener; other ways of closing are blocked.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

public class TimePickerDialogFragment extends DialogFragment {

	private String getMyString(String id) {
		return LocalizationManager.getInstance().lookup(id);
	}

	public TimePickerDialogFragment(){}
	
	TimePickerDialog.OnTimeSetListener timeListener;
	DialogInterface.OnCancelListener cancelListener;
	DialogInterface.OnClickListener clearListener;
	
	/**
	 * Passed unchanged to TimePickerDialog, so hour is on the 24-hour scale (0 to 23) even when
	 * the picker shows AM and PM.
	 */
	int  hour, minute;

	
	public void configure(TimePickerDialog.OnTimeSetListener timeListener,
			DialogInterface.OnCancelListener cancelListener,
			DialogInterface.OnClickListener clearListener,
			int hour, int minute) {
		this.timeListener = timeListener;
		this.hour= hour;
		this.minute = minute;
		this.cancelListener = cancelListener;
		this.clearListener = clearListener;
	}

	/**
	 * Reports a Cancel tap to cancelListener, with null in place of the dialog.
	 */
	protected DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
			TimePickerDialogFragment.this.cancelListener.onCancel(null);
        }
    };
	
	
	
    @SuppressWarnings("deprecation")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	BaseApplication.getInstance().applyLocaleSetting();
    	TimePickerDialog dialog;

		// The 12- or 24-hour display follows the device setting. Below Lollipop the platform theme
		// is used; from Lollipop on, DateTimePickerDialogStyle.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			dialog = new TimePickerDialog(getActivity(), timeListener, hour, minute,
					android.text.format.DateFormat.is24HourFormat(getActivity()));
		}
		else
		{
			dialog = new TimePickerDialog(getActivity(), R.style.DateTimePickerDialogStyle, timeListener,  hour, minute,
					android.text.format.DateFormat.is24HourFormat(getActivity()));
		}
		dialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, getMyString("R.string.button_cancel"), cancelButtonListener);
		dialog.setButton(TimePickerDialog.BUTTON_NEUTRAL, getMyString("R.string.button_clear"), clearListener);
		// Back presses and outside taps do not cancel the dialog. A back press goes to
		// cancelListener through the key listener, which then closes the dialog.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// Fires only if the dialog is cancelled from code, since back presses and outside taps are
		// blocked above.
		dialog.setOnCancelListener(cancelListener);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
		        // The event action is not checked: the first event of a back press (key down)
		        // reports the cancel and closes the dialog.
		        if(keyCode == android.view.KeyEvent.KEYCODE_BACK){
		        	cancelListener.onCancel(null);
		        	dismiss();
		        }
		        return false;
		    }
		});
        
        return dialog;
    }

}
