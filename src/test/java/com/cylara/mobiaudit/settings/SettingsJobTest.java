/*
 * Drives the settings screen the way a user reaches it. The main activity's settings menu item
 * starts an intent, and SettingsActivity is built from that recorded intent. Each test then reads
 * the preference fragment's screen, building rows as views to check titles, checkbox state,
 * divider visibility, the stored shared preferences and the help dialog's page.
 */
package com.cylara.mobiaudit.settings;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.userguides.UserGuideDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen opens from the menu and stores the preferences the app reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

	/**
	 * Set afresh by setUp for each test; list is the platform fragment holding screen, and its
	 * list view is the parent that row builds views under.
	 */
	private SettingsActivity settings;
	private PreferenceFragment list;
	private PreferenceScreen screen;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		MobiAudit activity = AppTestSupport.launch().get();
		// The menu item only makes the main activity start an intent; nothing is shown until the
		// next line builds the settings activity from it.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		// The settings activity is built from the intent the main activity recorded as started, as
		// Android would route it.
		settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// The preferences live in the platform fragment manager, while the help dialog checked
		// below sits in the support one.
		list = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		screen = list.getPreferenceScreen();
	}

	private View row(String key) {
		// A null convert view makes each call inflate a fresh row, so checks see the preference's
		// current state rather than a reused view.
		return screen.findPreference(key).getView(null, list.getListView());
	}

	@Test
	public void thePreferencesAreStoredWhereTheAppReadsThem() {
		View notifications = row("pref_inbox_notifications");
		assertEquals("Inbox notifications", ((TextView) notifications.findViewById(android.R.id.title)).getText().toString());
		assertTrue(((CheckBox) notifications.findViewById(android.R.id.checkbox)).isChecked());
		notifications.performClick();
		// The default of true means only a stored false passes, which shows that the click wrote
		// the preference.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("pref_inbox_notifications", true));

		ListPreference inboxView = (ListPreference) screen.findPreference("pref_inbox_view");
		assertEquals("Detailed", inboxView.getSummary().toString());
		inboxView.setValue("basic");
		// With null as the default, only a value the list preference actually persisted can match.
		assertEquals("basic", PreferenceManager.getDefaultSharedPreferences(settings).getString("pref_inbox_view", null));
	}

	@Test
	public void onlyTheSurveySectionTitleHidesItsDividerOnFirstDisplay() {
		// Index 0 is the first section and index 4 the Survey section title, which the title check
		// below confirms.
		View inbox = screen.getPreference(0).getView(null, list.getListView());
		View survey = screen.getPreference(4).getView(null, list.getListView());
		assertEquals("Survey", ((TextView) survey.findViewById(android.R.id.title)).getText().toString());
		assertEquals(View.GONE, survey.findViewById(R.id.divider_line).getVisibility());
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.divider_line).getVisibility());
	}

	@Test
	public void theHelpRowOpensTheSurveySettingsGuide() {
		screen.findPreference("pref_survey_help").performClick(screen);
		// Fragment commits run later; without executing pending transactions, the lookup by the
		// "dialog" tag would find nothing.
		settings.getSupportFragmentManager().executePendingTransactions();
		UserGuideDialogFragment guide = (UserGuideDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals("file:///android_asset/www/userguide/surveysettings-en.html",
				shadowOf((android.webkit.WebView) guide.getView().findViewById(R.id.webView1)).getLastLoadedUrl());
	}
}
