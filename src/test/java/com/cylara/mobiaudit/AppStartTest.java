/*
 * Launches MobiAudit from a reset app: with no stored profile it opens AddProfileFragment titled
 * "Add profile", and with one stored beforehand it opens the inbox.
 */
package com.cylara.mobiaudit;

import com.cylara.mobiaudit.activities.SurveyInboxFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.settings.AddProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's start shows the add-profile screen on a fresh install, else the inbox. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
	}

	@Test
	public void freshInstallOpensOnAddProfile() {
		MobiAudit activity = AppTestSupport.launch().get();
		assertTrue(AppTestSupport.content(activity) instanceof AddProfileFragment);
		assertEquals("Add profile", activity.getTitle().toString());
	}

	@Test
	public void storedProfileOpensTheInbox() throws Exception {
		// storeProfile resets the app after saving, so the launch reads the profile back as a
		// later run would.
		AppTestSupport.storeProfile("alice", "secret1", "p1");
		MobiAudit activity = AppTestSupport.launch().get();
		assertTrue(AppTestSupport.content(activity) instanceof SurveyInboxFragment);
	}
}
