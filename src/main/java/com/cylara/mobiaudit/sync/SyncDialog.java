/*
 * Progress dialog for a running sync, fed by the in-app broadcasts SyncManager sends. While the
 * fragment is resumed, a receiver registered on the application context applies each broadcast's
 * extras to the profiles text, two status lines and the progress bar; it is unregistered in
 * onPause. Initial values come first from saved instance state, then from extras handed over
 * through setExtras before the dialog is built. When SyncManager holds a pending start-survey
 * command, the dialog cannot be cancelled and the Hide button is removed.
 */
package com.cylara.mobiaudit.sync;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

public class SyncDialog extends DialogFragment {
	ProgressBar progressBar;
	TextView profilesText;
	TextView line1Text;
	TextView line2Text;
	private Bundle pendingExtras;
	private boolean receiverRegistered = false;
	private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("BROADCAST_SYNC_INTENT_ACTION")) {
				Bundle extras = intent.getExtras();
				if (extras == null) return;
				// Broadcast progress is shifted up by one before display, e.g. current 2 of 5
				// shows as 3 of 5; values restored from saved state or setExtras are applied
				// without this shift.
				if (extras.containsKey("BROADCAST_SYNC_CURRENT_PROGRESS"))
					extras.putInt("BROADCAST_SYNC_CURRENT_PROGRESS", extras.getInt("BROADCAST_SYNC_CURRENT_PROGRESS", 0) + 1);
				applyExtras(extras);
			}
		}
	};

	/**
	 * Every key is optional and only views whose key is present change, so a partial update keeps
	 * the rest; the views must already be bound by onCreateDialog.
	 */
	private void applyExtras(Bundle extras) {
		if (extras == null) return;
		String textString;
		if ((textString = extras.getString("BROADCAST_SYNC_PROFILES")) != null) {
			profilesText.setText(Html.fromHtml(textString));
		}

		if ((textString = extras.getString("BROADCAST_SYNC_LINE1")) != null) {
			line1Text.setText(Html.fromHtml(textString.replace("...", "")));
		}

		if ((textString = extras.getString("BROADCAST_SYNC_LINE2")) != null) {
			line2Text.setText(Html.fromHtml(textString));
		}

		if (extras.containsKey("BROADCAST_SYNC_CURRENT_PROGRESS")) {
			// Max falls back to 1 when no total is present, and is set before progress so the new
			// value is clamped against the new maximum.
			progressBar.setMax(extras.getInt("BROADCAST_SYNC_TOTAL_PROGRESS", 1));
			progressBar.setProgress(extras.getInt("BROADCAST_SYNC_CURRENT_PROGRESS", 0));
		}
	}

	private String getMyString(String key) {
		return LocalizationManager.getInstance().lookup(key);
	}

	public static SyncDialog newInstance () {
		return new SyncDialog();
	}

	/**
	 * Extras are held until onCreateDialog applies and clears them, so they must be set before the
	 * dialog is created.
	 */
	public void setExtras(Intent intent) {
		pendingExtras = intent.getExtras();
	}

	private final Handler handler = new Handler();
	/**
	 * Set by the Hide button and by any programmatic dismiss; nothing here resets it.
	 */
	public boolean dismissed = false;
	@Override
	public void dismiss() {
		dismissed = true;
		super.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		((MobiAudit)getActivity()).onSyncDialogCancelled();
		super.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The locale is applied before any localized text below is looked up.
		BaseApplication.getInstance().applyLocaleSetting();

		// With a pending start-survey command the dialog cannot be closed by back, by touching
		// outside, or by Hide.
		boolean showHide = SyncManager.getInstance().getPendingCommand() == null;
		AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);
		dialog.setContentView(R.layout.sync_dialog);
		dialog.setTitle("");
		dialog.setCancelable(showHide);
		setCancelable(showHide);
		dialog.setCanceledOnTouchOutside(showHide);

		// Hides the title view only if the layout or theme provides one.
		View titleDivider = dialog.findViewById(R.id.title);
		if (titleDivider != null) {
			titleDivider.setVisibility(View.GONE);
		}

		profilesText = (TextView) dialog.findViewById(R.id.syncTextProfiles);
		line1Text = (TextView) dialog.findViewById(R.id.syncTextLine1);
		line2Text = (TextView) dialog.findViewById(R.id.syncTextLine2);
		progressBar = (ProgressBar) dialog.findViewById(R.id.syncDialogProgressBar);
		Button hideButton = (Button) dialog.findViewById(R.id.button_hide);
		hideButton.setText(getMyString("R.string.button_hide"));

		hideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		if (!showHide) {
			hideButton.setVisibility(View.GONE);
		}

		profilesText.setMinLines(3);

		// Two lines of non-breaking spaces in grey keep room under the heading, together with the
		// three minimum lines set above.
		String hyphens = "<br/><font color='#9F9F9F' size='14sp'>&nbsp<br/>&nbsp</font>";
		profilesText.setText(Html.fromHtml(getMyString("R.string.message_syncronization") + hyphens));
		line1Text.setText(getMyString("R.string.message_loading"));

		// Saved state is applied before pending extras, so the pending extras win for any key
		// present in both.
		if (savedInstanceState != null) {
			applyExtras(savedInstanceState);
		}

		if (pendingExtras != null) {
			applyExtras(pendingExtras);
			pendingExtras = null;
		}

		Resources r = getResources();
		int maxWidth = r.getDimensionPixelSize(R.dimen.dialog_version_conflict_max_width);
		// Width is 90% of the activity's decor view, capped by the dimension resource, e.g. a 1000
		// px decor gives 900 px unless the cap is lower.
		int width = (int) (getActivity().getWindow().getDecorView().getWidth() * 0.9);
		if (width > maxWidth) {
			width = maxWidth;
		}

		dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

		return dialog;
	}

	@Override
	public void onPause() {
		super.onPause();
		Context context = BaseApplication.getAppContext();
		// The flag keeps the receiver from being unregistered twice, which would throw
		// IllegalArgumentException.
		if (receiverRegistered) {
			context.unregisterReceiver(syncReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("BROADCAST_SYNC_INTENT_ACTION");

		Context context = BaseApplication.getAppContext();
		// Not exported, so only broadcasts from this app arrive; callbacks run on the looper of
		// the thread that created the fragment, through the handler field.
		context.registerReceiver(syncReceiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
		receiverRegistered = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved under the broadcast keys so applyExtras can restore them; only plain text is kept,
		// so Html styling is lost on restore.
		outState.putString("BROADCAST_SYNC_PROFILES", profilesText.getText().toString());
		outState.putString("BROADCAST_SYNC_LINE1", line1Text.getText().toString());
		outState.putString("BROADCAST_SYNC_LINE2", line2Text.getText().toString());
		outState.putInt("BROADCAST_SYNC_CURRENT_PROGRESS", progressBar.getProgress());
		outState.putInt("BROADCAST_SYNC_TOTAL_PROGRESS", progressBar.getMax());
		super.onSaveInstanceState(outState);
	}
}
