/*
 * Decides when to ask for a rating after successful submissions, keeping its counters and flags in
 * a private preferences file named rate_us. Each successful submit bumps a counter, and the fifth
 * one while reminders are on shows RateUsDialog with this object as its listener. Rating or
 * declining turns reminders off for good, and the third remind-later does the same. A changed app
 * version code resets the remind-later count while reminders are still on.
 */
package com.cylara.mobiaudit;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.cylara.mobiaudit.model.localization.LocalizationManager;

public class RateUsManager implements RateUsDialog.RateUsListener {

	private final FragmentActivity activity;
	private final SharedPreferences prefs;

	public RateUsManager(FragmentActivity activity) {
		this.activity = activity;
		prefs = this.activity.getSharedPreferences("rate_us", Context.MODE_PRIVATE);
	}
	
	private String localize(String text) {
		return LocalizationManager.getInstance().lookup(text);
	}

	/**
	 * Tries the store app's market link first and falls back to the web store page when no
	 * activity handles it.
	 */
	public static void openStore(FragmentActivity activity) {
		String appPackageName = activity.getApplicationContext().getPackageName();
		Uri uri = Uri.parse(String.format("market://details?id=%1$s", appPackageName));
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			activity.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			uri = Uri.parse(String
					.format("http://play.google.com/store/apps/details?id=%1$s",
							appPackageName));
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	private void saveVersionCode() {
		int versionCode = BaseApplication.getVersionCode();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("VERSION_CODE", versionCode);
		editor.apply();
	}

	/**
	 * Runs on every submit; the first run counts as a new version because the stored default is
	 * Integer.MIN_VALUE.
	 */
	private void remindIfNewVersion() {
		if (isNewVersion()) {
			saveVersionCode();
			
			// REMIND_ME is never set back to true here, so once off it stays off across versions.
			if (prefs.getBoolean("REMIND_ME", true)) {
				resetShowCount();
			}
		}
	}

	private boolean isNewVersion() {
		int lastVersionCode = prefs.getInt("VERSION_CODE", Integer.MIN_VALUE);
		int versionCode = BaseApplication.getVersionCode();
		return lastVersionCode != versionCode;
	}

	private void resetShowCount() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("SHOWED_DIALOGS_COUNT", 0);
		editor.apply();
	}

	private void showRateDialog() {
		RateUsDialog.trackEvent("DIALOG_RATE_US");

		RateUsDialog rateUsDlg = RateUsDialog.newInstance();
		rateUsDlg.setListener(this);
		rateUsDlg.setTitle(localize("R.string.rate_app_title"));
		rateUsDlg.setMessage(localize("R.string.rate_app_message"));
		rateUsDlg.setOkText(localize("R.string.button_ok"));
		rateUsDlg.setNeutralText(localize("R.string.button_remind"));
		rateUsDlg.setCancelText(localize("R.string.button_dont_remind"));
		rateUsDlg.show(activity.getSupportFragmentManager(), "RATE_US_TAG");
	}

	@Override
	public void onRate() {
		openStore(activity);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("REMIND_ME", false);
		editor.apply();
	}

	@Override
	public void onNeverRemind() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("REMIND_ME", false);
		editor.apply();
	}

	@Override
	public void onRemindLater() {
		// Counts remind-later presses; counts go 1, 2, then the third turns reminders off and
		// stores 0.
		int showCount = prefs.getInt("SHOWED_DIALOGS_COUNT", 0) + 1;
		if (showCount == 3) {
			onNeverRemind();
			showCount = 0;
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("SHOWED_DIALOGS_COUNT", showCount);
		editor.apply();
	}
	
	/**
	 * The version check runs first so a new version's reset applies before this submit is counted.
	 */
	public void onSubmitSucceeded() {
		remindIfNewVersion();

		SharedPreferences.Editor editor = prefs.edit();

		int submitCount = prefs.getInt("SUCCESSFUL_SUBMIT_COUNT", 0) + 1;

		if (prefs.getBoolean("REMIND_ME", true)) {
			// With reminders on, the fifth submit shows the dialog and stores 0, and a count above
			// 5 is clamped so it triggers too; with reminders off the count just keeps rising.
			if (submitCount > 5) {
				submitCount = 5;
			}

			if (submitCount == 5) {
				showRateDialog();
				submitCount = 0;
			}
		}

		editor.putInt("SUCCESSFUL_SUBMIT_COUNT", submitCount);
		editor.apply();
	}
	
}
