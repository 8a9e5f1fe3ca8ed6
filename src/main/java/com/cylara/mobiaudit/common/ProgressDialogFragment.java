/*
 * Shows an indeterminate, non-cancelable progress dialog with a message. It can be used directly
 * through showProgress, or as a fragment whose message is saved and restored across recreation.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;

public class ProgressDialogFragment extends DialogFragment {

	public ProgressDialogFragment(){}
	
	String message;
	
	
	/**
	 * Creates the dialog and shows it at once. Below Lollipop it uses ProgressDialog.show with an
	 * empty title; from Lollipop on it is built with MyDialogStyle.
	 */
	@Deprecated
	public static ProgressDialog showProgress(Context context, String message) {
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			ProgressDialog D = ProgressDialog.show(context, "", message,true);
			D.setCancelable(false);
	        D.show();
	        return D;
		} else {
			ProgressDialog D =
					new ProgressDialog(context, R.style.MyDialogStyle);
			D.setTitle("");
			D.setIndeterminate(true);
			D.setCancelable(false);
			D.setMessage(message);
			D.show();
			return D;
		}
		
	}
	
	public void setMessage(String text) {
		this.message = text;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	BaseApplication.getInstance().applyLocaleSetting();
		if (savedInstanceState != null) {
			this.message = savedInstanceState.getString("EXTRAKEY_VALUE");
		}
		
		// The dialog returned by showProgress is already showing. Here outside taps are also
		// blocked.
		ProgressDialog D = showProgress(this.getActivity() , this.message);
		D.setCancelable(false);
		D.setCanceledOnTouchOutside(false);
          return D;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
	   outState.putString("EXTRAKEY_VALUE",message);
	   super.onSaveInstanceState(outState);
	}
}
