/*
 * Shows a message dialog with an HTML message, a title and one button that closes it. The setters
 * must be called before the dialog is created. Title, message and button text are saved in
 * onSaveInstanceState and restored from the bundle when the fragment is recreated. When an
 * exception was set, a "more" view tagged with that exception is added below the message.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

public class MessageDialogFragment extends DialogFragment {

	private String getMyString(String id) {
		return LocalizationManager.getInstance().lookup(id);
	}
	
	String title = "" ;
	String message = "";
	String okText = null;
	Exception error = null;
	
	public MessageDialogFragment(){}
	
	public static MessageDialogFragment newInstance() { 
		return new MessageDialogFragment();
	}
	
	public void setError(Exception e) {
		this.error = e;
	}
	
	public void setMessage(String text) {
		this.message = text;
	}
		
	public void setOkText(String text) {
		this.okText = text;
	}
	
	public void setTitle(String text) {
		this.title = text;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		BaseApplication.getInstance().applyLocaleSetting();
		// The localized default applies only when no button text was set. On recreation, the saved
		// values then replace all three fields.
		if (okText == null) okText = getMyString("R.string.button_ok");
		if (savedInstanceState != null) {
			this.message = savedInstanceState.getString("BUNDLEKEY_MESSAGE");
			this.okText= savedInstanceState.getString("BUNDLEKEY_OKBUTTON");
			this.title= savedInstanceState.getString("BUNDLEKEY_TITLE");
		}

		AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
		builder.setMessage(Html.fromHtml(message));
		builder.setCancelable(true);
		// A null listener means the button only closes the dialog.
		builder.setPositiveButton(okText, null);
		builder.setTitle(title);
		AlertDialog AD = builder.create();


		// The exception is not saved with the state, so a recreated dialog shows no extra view.
		if (error != null) {
			TextView ST = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_more, null);
			ST.setVisibility(View.VISIBLE);
			ST.setText(getMyString("ma_error_more"));
			ST.setTag(error);
			ST.setOnClickListener(new ErrorMessageClickListener(getActivity()));
			AD.setView(ST);
		}

		return AD;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
	   outState.putString("BUNDLEKEY_MESSAGE",message);
	   outState.putString("BUNDLEKEY_OKBUTTON",okText);
	   outState.putString("BUNDLEKEY_TITLE",title);
	   super.onSaveInstanceState(outState);
	}

}
