package com.cylara.mobiaudit.prompt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.cylara.mobiaudit.model.localization.LocalizationManager;

/**
 * Asks for a code with hidden input (a lock code answer) over the given activity and hands it to
 * the callback with RESULT_OK. The prompt is shown on resume until it is answered or cancelled,
 * and closed while the activity is paused.
 */
public class LockPromptHelper {

	private final Activity activity;
	private final LockPromptCallback callback;
	private AlertDialog dialog;
	private boolean done;

	public LockPromptHelper(Activity activity, LockPromptCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	private String localize(String key) {
		return LocalizationManager.getInstance().lookup(key);
	}

	public void pause() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	public void resume() {
		if (done || dialog != null) {
			return;
		}
		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setHint(localize("R.string.hint_password"));
		dialog = new AlertDialog.Builder(activity)
				.setView(input)
				.setCancelable(false)
				.setPositiveButton(localize("R.string.button_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						done = true;
						dialog = null;
						callback.onResult(Activity.RESULT_OK, input.getText().toString());
					}
				})
				.setNegativeButton(localize("R.string.button_cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						done = true;
						dialog = null;
					}
				})
				.create();
		dialog.show();
	}
}
