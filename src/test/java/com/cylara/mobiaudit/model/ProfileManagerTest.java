/*
 * Checks ProfileManager's stored profile set under Robolectric: removing tour profiles, and
 * reading a multi-profile file so that its profiles are found again after a fresh load. Each test
 * starts from a reset app and calls loadProfiles on the shared singleton before using it.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.files.AppFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Rules of the stored profile set: tour clean-up and the legacy profile migration. */
@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

	/**
	 * The singleton outlives each test, so isolation comes from resetApp, not from a new manager.
	 */
	private final ProfileManager pm = ProfileManager.getInstance();

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
	}

	@Test
	public void removeTourProfilesDropsEveryTourAndRestoresTheOthers() {
		pm.loadProfiles();
		add("a", false, false);
		add("t1", true, true);
		add("t2", true, true);
		add("b", false, false);

		// a and b were added inactive but with wasActive set, and the test expects both to be
		// active afterwards.
		pm.removeTourProfiles();

		assertEquals(2, pm.getProfileCount());
		assertTrue(pm.getProfileById("a").getActive());
		assertTrue(pm.getProfileById("b").getActive());
	}

	@Test
	public void migratedProfilesAreFoundByTheirNewIds() throws Exception {
		AppFiles.writeFile(ProfileManager.dataRoot + "multipleProfiles.txt",
				"{\"old1\":{\"id\":\"old1\",\"username\":\"ann\",\"password\":\"pw\",\"url\":\"https://audit-portal.example\",\"active\":true}}",
				false);
		pm.loadProfiles();
		// The id is read back rather than taken as old1, because loading may give the profile a
		// new id.
		String id = pm.getProfileAt(0).getId();
		assertNotNull(pm.getProfileById(id));

		AppTestSupport.resetApp(); // the next launch reads the migrated file
		pm.loadProfiles();
		assertEquals("ann", pm.getProfileById(id).getUsername());
	}

	private void add(String id, boolean tour, boolean active) {
		Profile profile = new Profile("ann", "pw", "https://audit-portal.example", active);
		profile.setId(id);
		profile.setIsTour(tour);
		profile.setWasActive(true);
		pm.addProfile(profile);
	}
}
