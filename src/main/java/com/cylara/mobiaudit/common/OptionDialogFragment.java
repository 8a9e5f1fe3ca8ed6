/*
 * Shows a two-button confirmation dialog with an HTML message. The button listeners and lastTag
 * are static, so every instance shares them; they must be set before each dialog is shown, and a
 * later call replaces them for all instances. Title, message and button texts are instance fields,
 * saved in onSaveInstanceState and restored only when the recreated fragment has no title.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;

public class OptionDialogFragment extends DialogFragment {
	/**
	 * Set and read only through the static accessors, so it holds one value for the whole process.
	 */
	public static String lastTag;
	String title, message, okText = "Confirm",
			cancelText = "Cancel";
	static DialogInterface.OnClickListener positiveListener;
	public static void setPositiveListener(
			android.content.DialogInterface.OnClickListener onClickListener) {
		positiveListener = onClickListener;
	}
	static DialogInterface.OnClickListener negativeListener;
	public static void setNegativeListener(
			android.content.DialogInterface.OnClickListener onClickListener) {
		negativeListener = onClickListener;
	}
	public static void setLastTag(String tag){
		lastTag = tag;
	}
	public static String getLastTag(){
		return lastTag;
	}
	
	public static OptionDialogFragment newInstance() {

		return new OptionDialogFragment();

	}
	
	public void setCancelText(String text) {
		this.cancelText = text;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}

	public void setOkText(String text) {
		this.okText = text;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		super.onCancel(dialogInterface);
		// Passes the fragment's id as the which argument instead of a button constant. A shared
		// negative listener therefore also hears about cancels.
		if (negativeListener != null) negativeListener.onClick(dialogInterface, this.getId());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		BaseApplication.getInstance().applyLocaleSetting();
		// A title that is still present means the fields survived, so the bundle is read only for
		// a fresh instance.
		if (savedInstanceState != null && this.title == null) {
			this.title = savedInstanceState.getString("TITLE");
			this.message = savedInstanceState.getString("MESSAGE");
			this.okText= savedInstanceState.getString("OKBUTTON");
			this.cancelText= savedInstanceState.getString("CANCELBUTTON");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(), R.style.AlertDialogStyle );
		
		builder.setTitle(title);
		builder.setMessage(Html.fromHtml(message));
		builder.setPositiveButton(okText, positiveListener);
		builder.setNegativeButton(cancelText, negativeListener);

		Dialog D = builder.show();
		// A null cancel text makes both the dialog and the fragment non-cancelable, leaving the
		// buttons as the only way to close it.
		if (this.cancelText == null) {
			D.setCancelable(false);
			this.setCancelable(false);
		}
		return D;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	   outState.putString("TITLE",title);
	   outState.putString("MESSAGE",message);
	   outState.putString("OKBUTTON",okText);
	   outState.putString("CANCELBUTTON",cancelText);
	   super.onSaveInstanceState(outState);
	}

}
