/*
 * Exposed to the page as window.MobiAuditApply so the page can end the activity. close finishes
 * with a plain RESULT_OK. success and both fail variants finish with RESULT_OK plus an
 * EXTRAKEY_SUCCESS extra of true or false. getMyString gives the page localized strings.
 */
package com.cylara.mobiaudit.opportunities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.model.localization.LocalizationManager;

import org.json.JSONObject;

public class ApplyActivityJSStuff {

	private final ApplyActivity activity;
	
	public ApplyActivityJSStuff(ApplyActivity activity) {
		this.activity = activity;
	}
	
	@JavascriptInterface
	public void close() {
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
	
	@JavascriptInterface
	public void fail() {
		activity.finishWithFailure();
	}
	
	@JavascriptInterface
	public String getMyString(String resId) {

        return LocalizationManager.getInstance().lookup(resId);
	}
	
	@JavascriptInterface
	public void fail(String messageJson) {
		
		// Default message, kept when the JSON cannot be parsed or has no message field.
		String errorMessage = getMyString("R.string.message_oo_application_failed");

		// Null or empty input fails at once, with no dialog.
		if (messageJson == null || "".equals(messageJson)) {
			fail();
		} else {
			try {
				JSONObject jo = new JSONObject(messageJson);
				errorMessage = jo.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The page calls from the bridge's thread; the dialog is made on the UI thread.
			final String message = errorMessage;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					// The message is rendered as HTML, and closing this dialog is what finishes
					// the activity with failure.
					builder.setMessage(Html.fromHtml(message))
						.setCancelable(false)
						.setNegativeButton(getMyString("R.string.button_ok"), null)
						.setTitle(getMyString("R.string.title_error"));
					AlertDialog dialog = builder.create();
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							activity.finishWithFailure();
						}
					});
				}
			});
		}
	}
	
	@JavascriptInterface
	@SuppressWarnings("unused")
	public void success() {
		
		// Same result shape as ApplyActivity.finishWithFailure, but with EXTRAKEY_SUCCESS set to
		// true.
		Intent res = new Intent("RESULT_ACTION");
		res.putExtra("EXTRAKEY_SUCCESS", true);
		activity.setResult(Activity.RESULT_OK, res);
		activity.finish();
	}
}
