/*
 * Lock screen for the first active profile. It unlocks against the stored password, or, once the
 * profile is locked, by a server inbox request with the typed password, which on success rebuilds
 * the profile. Changing user passes through confirmation dialogs, a manifest download check and a
 * sync before the profile is removed. The caller learns the outcome from result codes: 12
 * unlocked, 14 profile removed, 15 tracking stopped from the menu. Every dialog's positive button
 * returns to onClick, which dispatches on OptionDialogFragment's static last tag. SyncManager
 * holds this activity only between onResume and onPause.
 */
package com.cylara.mobiaudit;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cylara.mobiaudit.common.MessageDialogFragment;
import com.cylara.mobiaudit.common.OptionDialogFragment;
import com.cylara.mobiaudit.common.ProgressDialogFragment;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.files.HttpRequest;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.ShopperSettings;
import com.cylara.mobiaudit.sync.SyncApi;
import com.cylara.mobiaudit.sync.SyncError;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.tracking.GeoTrackingService;
import com.cylara.mobiaudit.userguides.UserGuides;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class LockScreen extends BaseActivity implements DialogInterface.OnClickListener {

	private EditText passwordField;
	/**
	 * First active profile, set in onCreate and read by every unlock and release path.
	 */
	private Profile profile;
	/**
	 * Counts wrong local passwords for this activity instance only. It is never saved, so a
	 * recreated activity starts again at zero.
	 */
	private int failedAttempts;

	// ******************************************************************
	// Listeners
	// ******************************************************************

	protected void onChangeUserClicked() {
		// Inside a survey, an extra warning comes first; its OK leads through onClick to the
		// normal change-user dialog.
		if (getIntent().getBooleanExtra("EXTRA_KEY_IN_SURVEY", false)) {
			// onClick identifies the dialog only by this last tag, so the tag must be set before
			// every dialog is shown.
			OptionDialogFragment.setLastTag("DIALOG CONFIRM IN SURVEY");
			OptionDialogFragment dod = OptionDialogFragment.newInstance();
			dod.setTitle(translate("R.string.title_warning"));
			dod.setMessage(translate("R.string.message_unlcok_userchange_insurvey"));
			dod.setCancelText(translate("R.string.button_cancel"));
			dod.setOkText(translate("R.string.button_ok"));
			dod.show(getSupportFragmentManager(), "DIALOG CONFIRM IN SURVEY");
			OptionDialogFragment.setPositiveListener(this);
		} else {
			showChangeUserDialog();
		}
	}

	protected void onUnlockClicked() {
		attemptUnlock();
	}

	// ******************************************************************
	// Overrides
	// ******************************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// change layout
		setContentView(R.layout.lockscreen_layout);
		// getToolbar is non-null here only because setContentView ran first and this layout
		// contains my_toolbar.
		getToolbar().setTitle(getString(R.string.app_name));
		getToolbar().setLogo(R.drawable.toolbar_icon);

		applyLabels();

		passwordField = (EditText) findViewById(R.id.password);
		passwordField.setTypeface(Typeface.DEFAULT);

		Button unlock = (Button) findViewById(R.id.buttonUnlock);
		unlock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onUnlockClicked();
			}
		});

		passwordField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
												  KeyEvent event) {
						// Either an Enter key-down or the keyboard's Done action triggers an
						// unlock. Returning false leaves the event unconsumed.
						if ((event != null
								&& (event.getAction() == KeyEvent.ACTION_DOWN) && (event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER))
								|| (actionId == EditorInfo.IME_ACTION_DONE)) {
							onUnlockClicked();
						}
						return false;
					}
				});

		ArrayList<Profile> curProfiles = ProfileManager.getInstance()
				.getActiveProfiles();
		// With no active profile the screen closes at once with result 12. The return skips the
		// setup below, which dereferences profile.
		if (curProfiles != null && curProfiles.size() >= 1) {
			profile = curProfiles.get(0);
		} else {
			// no current profiles, simply unlock and exit
			finishAsUnlocked();
			return;
		}

		EditText username = (EditText) findViewById(R.id.username);
		username.setText(profile.getUsername());

		refreshLockMessage();

		Button changeUser = (Button) findViewById(R.id.buttonChangeUser);
		changeUser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onChangeUserClicked();
			}
		});

		// disable change user button and show warning if we are sent from within
		// a survey
		if (this.getIntent().getBooleanExtra(
				"EXTRA_KEY_IN_SURVEY", false)) {
			// A user change is blocked while a survey is open, and the warning text explains why.
			changeUser.setEnabled(false);
			TextView warning = (TextView) findViewById(R.id.inSurveyWarning);
			warning.setText(translate("message_lockscreen_insurvey"));
			warning.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.lockscreen_menu, menu);
		for (int i = 0; i < menu.size(); i++) {
			// Menu titles in the menu resource are lookup keys, replaced here by their
			// translations.
			menu.getItem(i).setTitle(translate(menu.getItem(i).getTitle().toString()));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_about: {
				this.showUserGuide();
				break;
			}
			case R.id.menu_stop_tracking: {
				GeoTrackingService.stopTracking();
				// Result 15 tells the caller that tracking was stopped and the app should exit
				// from here.
				this.setResult(15);
				ActivityLog.writeContent("GEO TR", "Exit/Stop Tracking selected - Lock Screen");
				this.finish();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		SyncManager.getInstance().setLockScreen(null);
		super.onPause();
	}

	@Override
	protected void onResume() {
		OptionDialogFragment.setPositiveListener(this);
		// Attached to SyncManager while in the foreground, as onPause detaches it.
		SyncManager.getInstance().setLockScreen(this);
		dismissLoadingDialog();
		super.onResume();
	}

	// ******************************************************************
	// UI Helpers
	// ******************************************************************

	private void applyLabels() {
		((EditText) findViewById(R.id.username)).setHint(translate("R.string.hint_username"));
		((EditText) findViewById(R.id.password)).setHint(translate("R.string.hint_password"));
		((Button) findViewById(R.id.buttonChangeUser)).setText(translate("R.string.label_unlock_change_user"));
		((Button) findViewById(R.id.buttonUnlock)).setText(translate("R.string.label_unlock_unlock"));
	}

	private void refreshLockMessage() {
		TextView message = (TextView) findViewById(R.id.error_message);
		View messageContainer = findViewById(R.id.error_message_container);
		// The FAILED_ATTEMPTS reason shows the failed-attempts text; any other lock reason shows
		// the authentication text.
		if (profile.isLocked()) {
			messageContainer.setVisibility(View.VISIBLE);
			message.setText(translate(profile.getLockReason() == Profile.LockReason.FAILED_ATTEMPTS
					? "R.string.profile_locked_failed_attempts"
					: "R.string.profile_locked_auth"));
		} else {
			messageContainer.setVisibility(View.GONE);
		}
	}

	public void showUserGuide() {
		UserGuides.aboutGuide().show(getSupportFragmentManager(), "dialog");
	}

	// ******************************************************************
	// Implementation
	// ******************************************************************

	private void finishAsUnlocked() {
		// A stored geo-tracking-stopped flag is cleared on unlock, and profiles are saved only
		// when that flag was set.
		if (this.profile != null && this.profile.isGeoTrackingIsStoped()) {
			this.profile.setGeoTrackingIsStoped(false);
			ProfileManager.getInstance().saveProfiles();
		}
		setResult(12);
		finish();
	}

	protected void attemptUnlock() {
		// A locked profile no longer accepts the local password; only the server can confirm it
		// and unlock.
		if (profile.isLocked()) {
			authenticateRemotely();
		} else {
			checkPassword();
		}
	}

	private void checkPassword() {
		// Compares against the stored password as plain strings. A wrong entry shows a toast and
		// clears the field.
		if (!passwordField.getText().toString().equals(profile.getPassword())) {
			Toast.makeText(this, translate("R.string.message_unlock_wrong_password"),
					Toast.LENGTH_SHORT).show();
			passwordField.setText("");

			// lock users with more than 9 failed password attempts
			failedAttempts += 1;
			// Attempts 1 through 9 only show the toast. The 10th locks the profile with
			// FAILED_ATTEMPTS, saves it and shows the message, so every later attempt goes to
			// authenticateRemotely.
			if (failedAttempts > 9) {
				profile.setLocked(true);
				profile.setLockReason(Profile.LockReason.FAILED_ATTEMPTS);
				ProfileManager.getInstance().saveProfiles();
				refreshLockMessage();
			}

			return;
		}

		finishAsUnlocked();
	}

	private void authenticateRemotely() {
		showLoadingDialog(translate("R.string.message_loading"));
		// The password is read on the main thread before the task starts, because views must not
		// be touched in doInBackground.
		final String password = passwordField.getText().toString();
		AsyncTask<Void, Void, String> inboxCheck = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				String username = profile.getUsername();
				String url = profile.getUrl();

				// check credentials
				Profile profile = new Profile(username, password, url);
				return SyncApi.getInbox(profile);
			}

			@Override
			protected void onPostExecute(String inboxJson) {
				dismissLoadingDialog();
				// Classifies the response. Null means no connection. Any "authenticationFailure"
				// text maps to a specific message. Anything else is parsed as inbox JSON.
				if (inboxJson == null) {
					showErrorDialog(translate("R.string.sync_unable_to_connect_to_server")
							+ " " + translate("R.string.sync_try_again"), HttpRequest.NO_CONNECTION);
				} else if (inboxJson.indexOf("authenticationFailure") > -1) {
					// Blocked accounts that must change their password get their own message.
					// Other blocked accounts get the blocked text, and any other authentication
					// failure is treated as a wrong password.
					if (inboxJson.indexOf("AccountBlocked") > -1) {
						if (inboxJson.contains("ForcePasswordChange")) {
							showErrorMessage(translate("ma_message_force_password_change_add_profile"));
						} else {
							showErrorMessage(translate("ma_message_account_blocked"));
						}
					} else {
						showErrorMessage(translate("R.string.sync_wrong_password"));
					}
				} else {
					try {
						// get language setting
						GsonBuilder builder = new GsonBuilder();
						Gson gson = builder.create();
						Inbox inbox = gson.fromJson(inboxJson, Inbox.class);

						String language = inbox.getInboxDetails().language;
						// The override is stored even when language is null. A null language is
						// then treated like a connection failure.
						ShopperSettings.getInstance().setLanguageOverride(language);

						if (language != null) {
							ProfileManager profileManager = ProfileManager
									.getInstance();

							// Order matters here: tracking stops, the profile is replaced under
							// the same id, stale sync errors are cleared, stored surveys are
							// repointed, tracking restarts, and only then does the screen close.
							GeoTrackingService.stopTracking();

							// update profile for changes in password or
							// language
							Profile alteredProfile = new Profile(
									profile.getUsername(), password,
									profile.getUrl(), true);
							// The old id is carried over so replaceProfile and the inbox lookup
							// below both find this profile.
							alteredProfile.setId(profile.getId());
							// Keep GeoTrackingDBPassword unchanged
							alteredProfile.setGeoTrackingDBPassword(profile.getGeoTrackingDBPassword());
							profileManager.replaceProfile(profile.getId(),
									alteredProfile);

							// we don't want sync errors to stack up,
							// remove them we update a profile on lock
							// screen profile!
							SyncManager syncManager = SyncManager
									.getInstance();
							syncManager.errors.clear();

							// adjust profile in surveys
							Inbox inbox2 = InboxManager.getInstance()
									.getInbox(alteredProfile.getId());
							if (inbox2 != null) {
								ArrayList<Survey> inboxSurveys = inbox2
										.getSurveys();
								if (inboxSurveys != null) {
									// Surveys in the stored inbox still reference the old Profile
									// object; they are moved to the new one with the typed
									// password.
									for (Survey survey : inboxSurveys) {
										survey.setProfile(alteredProfile);
									}
								}
							}
							GeoTrackingService.startTracking();

							finishAsUnlocked();
						} else {
							showErrorDialog(translate("R.string.sync_unable_to_connect_to_server")
									+ " " + translate("R.string.sync_try_again"), HttpRequest.NO_CONNECTION);
						}
					} catch (Exception e) {
						showErrorDialog(translate("R.string.sync_sync_faild") + " "
								+ translate("R.string.sync_try_again"), e);
					}
				}
				super.onPostExecute(inboxJson);
			}
		};
		// From API 11 the default execute() runs tasks serially, so the thread pool executor is
		// requested explicitly.
		if (Build.VERSION.SDK_INT >= 11) {
			inboxCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			inboxCheck.execute();
		}
	}

	private void showErrorDialog(String message, Exception e) {
		MessageDialogFragment dialog = MessageDialogFragment.newInstance();
		dialog.setTitle(translate("R.string.title_error"));
		dialog.setMessage(message);
		dialog.setError(e);
		dialog.setOkText(translate("R.string.button_ok"));
		dialog.show(getSupportFragmentManager(), "message_error");
	}

	private void showErrorMessage(String message) {
		showErrorDialog(message, null);
	}

	private void showChangeUserDialog() {
		OptionDialogFragment.setLastTag("CONFIRM CHANGE USER");
		OptionDialogFragment dod = OptionDialogFragment.newInstance();

		dod.setTitle(translate("R.string.title_warning"));
		dod.setMessage(translate("R.string.message_unlock_confirm_change_user"));
		dod.setCancelText(translate("R.string.button_cancel"));
		dod.setOkText(translate("R.string.button_ok"));
		dod.show(getSupportFragmentManager(), "CONFIRM CHANGE USER");
		OptionDialogFragment.setPositiveListener(this);
	}

	private void showAuthErrorDialog() {
		OptionDialogFragment.setLastTag("CONFIRM_AUTH_ERROR_CHANGE_USER");
		OptionDialogFragment dod = OptionDialogFragment.newInstance();

		dod.setTitle(translate("R.string.title_warning"));
		dod.setMessage(translate("ma_message_change_user_auth_error"));
		dod.setCancelText(translate("string_no"));
		dod.setOkText(translate("string_yes"));
		dod.show(getSupportFragmentManager(), "CONFIRM_AUTH_ERROR_CHANGE_USER");
		OptionDialogFragment.setPositiveListener(this);
	}

	/**
	 * Called from outside once the sync started in checkManifestAndUnlock succeeds. It hides the
	 * loading dialog and then removes the profile.
	 */
	public void dismissLoadingAndUnlock() {
		dismissLoadingDialog();
		releaseSessionAndFinish();
	}

	/**
	 * Finds the dialog by the tag that showLoadingDialog uses; does nothing when none is showing.
	 */
	private void dismissLoadingDialog() {
		ProgressDialogFragment progressDialog = (ProgressDialogFragment) getSupportFragmentManager()
				.findFragmentByTag("DIALOG_LOADING");
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Requires profile to be non-null. It clears the language override, removes the profile, stops
	 * tracking and returns result 14.
	 */
	private void releaseSessionAndFinish() {
		ShopperSettings.getInstance().setLanguageOverride(null);
		ProfileManager profileManager = ProfileManager.getInstance();
		profileManager.removeProfile(profile.getId());
		GeoTrackingService.stopTracking();
		this.setResult(14);
		finish();
	}

	private void showLoadingDialog(String message) {
		ProgressDialogFragment progressDialog = new ProgressDialogFragment();
		progressDialog.setMessage(message);
		// Not cancelable, so the user cannot dismiss it while a request is running.
		progressDialog.setCancelable(false);
		progressDialog.show(getSupportFragmentManager(), "DIALOG_LOADING");
	}

	/**
	 * The profile is removed only if the manifest fetch succeeds, so a user change needs a working
	 * connection, and then only after a sync of its unsent work (unless an auth error was accepted).
	 */
	private void checkManifestAndUnlock() {
		showLoadingDialog(translate("R.string.message_loading"));
		AsyncTask<Void, Void, String> inboxCheck = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				HttpRequest httpRequest = new HttpRequest();
				httpRequest.setUrl("https://ops.surveyhost.example/audit/SkipsAndTriggers2Execute_manifest.js");
				return httpRequest.send();
			}

			@Override
			protected void onPostExecute(String manifest) {
				dismissLoadingDialog();
				// matches() must cover the whole response. It must begin with "{", optional
				// whitespace and "manifest":, and may contain anything after that. An object
				// starting with a manifest key passes, while an HTML error page or an empty body
				// fails.
				String manifestPattern = "\\{[\\n\\r\\s]*?\\\"manifest\\\":[\\S\\s\\r\\n]*";
				boolean success = manifest != null && manifest.matches(manifestPattern);
				// The last tag still names the auth-error dialog because its positive button led
				// here through onClick.
				if (success && "CONFIRM_AUTH_ERROR_CHANGE_USER".equals(OptionDialogFragment.getLastTag())) {
					releaseSessionAndFinish();
				} else if (success) {
					// Unsent work is synced first: SyncManager then calls dismissLoadingAndUnlock,
					// or showSyncErrors.
					showLoadingDialog(translate("R.string.message_loading"));
					SyncManager.getInstance().startSync(true);
				} else {
					showErrorDialog(translate("R.string.message_unlock_change_user_no_internet"), HttpRequest.NO_CONNECTION);
				}
				super.onPostExecute(manifest);
			}
		};
		if (Build.VERSION.SDK_INT >= 11) {
			inboxCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			inboxCheck.execute();
		}
	}

	// ******************************************************************
	// Interfaces
	// ******************************************************************

	public void showSyncErrors(HashMap<String, ArrayList<SyncError>> errors) {
		dismissLoadingDialog();
		// check if Exception authenticationFail exist
		boolean showAuthError = false;
		// The labelled break leaves both loops at the first matching error. Only exception
		// messages exactly equal to one of the three authentication codes count.
		loop:
		for (ArrayList<SyncError> values : errors.values()) {
			for (SyncError error : values) {
				Exception exception = error.getException();
				if (exception != null) {
					if(("ERROR_AUTHENTIVATION_FAILURE".equals(exception.getMessage())) ||
							("ERROR_AUTHENTIVATION_FAILURE_BLOCKED".equals(exception.getMessage())) ||
				            ("ERROR_AUTHENTIVATION_FAILURE_CHANGE_PASSWORD".equals(exception.getMessage()))) {
						showAuthError = true;
                        break loop;
					}
				}
			}
		}

		if (showAuthError) {
			// Its yes button reaches checkManifestAndUnlock, which then releases the profile
			// without another sync.
			showAuthErrorDialog();
		} else {
			// Errors other than authentication failures are listed in full, grouped by their map
			// keys.
			ErrorDialogFragment.newInstance(errors,
					translate("R.string.sync_errors")).
					show(getSupportFragmentManager(), "ErrorsDialog");
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The button index is not checked, so dispatch rests only on the last tag. Both
		// change-user tags lead to checkManifestAndUnlock, which tells them apart by the tag
		// again.
		if ("DIALOG CONFIRM IN SURVEY".equals(OptionDialogFragment.getLastTag())) {
			showChangeUserDialog();
		} else if ("CONFIRM CHANGE USER".equals(OptionDialogFragment.getLastTag())) {
			checkManifestAndUnlock();
		} else if ("CONFIRM_AUTH_ERROR_CHANGE_USER".equals(OptionDialogFragment.getLastTag())) {
			checkManifestAndUnlock();
		}
	}

}
