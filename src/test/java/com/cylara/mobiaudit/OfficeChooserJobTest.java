/*
 * Checks that picking an office switches the app's locale, saves the office in the default shared
 * preferences and restarts the main activity. setUp resets the app and clears the stored office;
 * the test then follows the intents by hand, building each next activity from the intent the
 * previous one started.
 */
package com.cylara.mobiaudit;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.model.ShopperSettings;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.settings.AddProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The office chooser, opened from the main menu, stores the choice and restarts the app in its locale. */
@RunWith(RobolectricTestRunner.class)
public class OfficeChooserJobTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		// With no office stored, the first launch shows the add-profile screen.
		ShopperSettings.getInstance().setOffice(null);
	}

	@Test
	public void chosenOfficeIsStoredAndTheAppRestartsInItsLocale() {
		MobiAudit first = AppTestSupport.launch().get();
		assertTrue(AppTestSupport.content(first) instanceof AddProfileFragment);
		// The office menu item finishes the main activity and starts the chooser with a plain
		// start, not for result.
		first.onOptionsItemSelected(new RoboMenuItem(com.NEWmobiAudit.R.id.menu_office));
		assertTrue(first.isFinishing());
		Intent chooserIntent = shadowOf(first).getNextStartedActivity();
		OfficeChooser chooser = Robolectric.buildActivity(OfficeChooser.class, chooserIntent).setup().get();

		// One list row per configured office.
		ListView list = (ListView) chooser.findViewById(android.R.id.list);
		assertEquals(ShopperSettings.getInstance().getOffices().size(), list.getAdapter().getCount());
		// Scans for the first office with language code "de"; it assumes one exists.
		int de = 0;
		while (!"de".equals(((Office) list.getAdapter().getItem(de)).getLangCode())) {
			de++;
		}
		list.performItemClick(list.getAdapter().getView(de, null, list), de, de);

		// The click alone must switch the locale and save an office whose stored text contains the
		// German office's host.
		assertEquals("de", LocalizationManager.getInstance().getCurrentLocale().getCode());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(chooser).getString("PREF_KEY_OFFICE", "")
				.contains("de.host.example"));
		// The chooser restarts the app for result with request code 8668 and finishes; the main
		// activity built from that intent opens on the add-profile screen again.
		ShadowActivity.IntentForResult restart = shadowOf(chooser).getNextStartedActivityForResult();
		assertEquals(8668, restart.requestCode);
		assertTrue(chooser.isFinishing());
		MobiAudit main = Robolectric.buildActivity(MobiAudit.class, restart.intent).setup().get();
		assertTrue(AppTestSupport.content(main) instanceof AddProfileFragment);
	}
}
