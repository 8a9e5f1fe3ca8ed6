/*
 * Loads the inbox from a profile data file that holds only a geoLocations key and checks that the
 * profile gets an inbox with zero surveys rather than nothing.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.dao.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The inbox load: a data file that holds no inbox gives the profile an empty inbox. */
@RunWith(RobolectricTestRunner.class)
public class InboxManagerTest {

	@Test
	public void dataFileWithoutInboxLoadsAsEmptyInbox() throws Exception {
		AppTestSupport.resetApp();
		ProfileManager.getInstance().loadProfiles();
		Profile profile = new Profile("alice", "secret1", "https://audit-portal.example");
		profile.setId("p1");
		ProfileManager.getInstance().addProfile(profile);
		StorageFiles.writeData("p1", "{\"geoLocations\":{}}");

		// init reads the stored data for each profile; getInbox must return an inbox for p1 even
		// though no inbox key was written.
		InboxManager.getInstance().init();

		assertEquals(0, InboxManager.getInstance().getInbox("p1").getSurveys().size());
	}
}
