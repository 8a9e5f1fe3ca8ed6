/*
 * Shows a date picker preset to the date passed to configure, with Cancel and Clear buttons
 * labelled through the localization lookup. configure must be called before the dialog is created,
 * because the listeners and the date are held only in fields. Cancel, the back key and Clear all
 * go to the listeners given to configure; the dialog cannot be closed by other means.
 */
package com.cylara.mobiaudit.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerDialogFragment extends DialogFragment {

	private String getMyString(String id) {
		return LocalizationManager.getInstance().lookup(id);
	}

	public DatePickerDialogFragment(){}
	
	/**
	 * Receives the picked date. clearListener receives clicks on the neutral Clear button.
	 */
	DatePickerDialog.OnDateSetListener dateListener;
	DialogInterface.OnCancelListener cancelListener;
	DialogInterface.OnClickListener clearListener;
	
	/**
	 * Passed straight to DatePickerDialog, so month is zero-based: 0 is January and 11 is
	 * December.
	 */
	int year, month, day;


	public void configure(android.app.DatePickerDialog.OnDateSetListener dateListener,
			DialogInterface.OnCancelListener cancelListener,
			DialogInterface.OnClickListener clearListener,
			int year, int month, int day) {
		this.dateListener = dateListener;
		this.year = year;
		this.month = month;
		this.day = day;
		this.cancelListener = cancelListener;
		this.clearListener = clearListener;
	}

	/**
	 * The negative button reports a cancel to cancelListener, passing null in place of the dialog.
	 */
	protected DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	DatePickerDialogFragment.this.cancelListener.onCancel(null);
        }
    };
	
	
	
    @SuppressWarnings("deprecation")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	BaseApplication.getInstance().applyLocaleSetting();
		DatePickerDialog dialog;
		// Below Lollipop the picker uses the platform theme; from Lollipop on it uses
		// DateTimePickerDialogStyle.
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
				dialog = new DatePickerDialog(getActivity(), dateListener, year, month, day);
			}
			else
			{
				dialog = new DatePickerDialog(getActivity(), R.style.DateTimePickerDialogStyle, dateListener, year, month, day);
			}
		} catch (Exception e) {
			// catch any exception and just use the current system date
			try {
				// If the configured date is rejected, the picker opens on today's date. If that
				// also fails, the last attempt passes 0 for year, month and day.
				Calendar calendar = Calendar.getInstance(Locale.US);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				{
					dialog = new DatePickerDialog(getActivity(), dateListener, calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				}
				else
				{
					dialog = new DatePickerDialog(getActivity(), R.style.DateTimePickerDialogStyle, dateListener, calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				}
			} catch (Exception e1) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				{
					dialog = new DatePickerDialog(getActivity(), dateListener, 0, 0, 0);
				}
				else
				{
					dialog = new DatePickerDialog(getActivity(),R.style.DateTimePickerDialogStyle, dateListener, 0, 0, 0);
				}
			}
		}

		// Cancel is routed through cancelButtonListener. The neutral button calls clearListener
		// directly with the dialog and the button id.
		dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getMyString("R.string.button_cancel"), cancelButtonListener);
		dialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, getMyString("R.string.button_clear"), clearListener);
		// Back presses and outside taps do not cancel the dialog. A back press is passed to
		// cancelListener by the key listener below, which then closes the dialog.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// This listener fires only if the dialog is cancelled from code, because back presses and
		// outside taps are blocked above.
		dialog.setOnCancelListener(cancelListener);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
		        // The event action is not checked: the first event of a back press (key down)
		        // reports the cancel and closes the dialog. Returning false leaves the key unconsumed.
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
