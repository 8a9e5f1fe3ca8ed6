package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.sync.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Job 5: the sync of a job-board (MAJ) account reads its MSP list and makes the profile set match
 * it: a profile is spawned for each listed MSP, one no longer listed is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class JobBoardProfilesJobTest {

	private SurveyServer server;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = AppTestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void mspListSpawnsAndDropsProfiles() throws Exception {
		MobiAudit activity = launchWith("secret5");
		Set<String> urls = new HashSet<>();
		for (Profile profile : ProfileManager.getInstance().getProfiles()) {
			urls.add(profile.getUrl());
		}
		assertEquals(Set.of("", "https://audit-portal.example", "https://demo.vendorhost.example"), urls);
		assertEquals("IA-jobs-55d0", ProfileManager.getInstance().getLoggedInMajProfile().getIdentityAlias());
		assertEquals("jobs", server.getReceived("msplist").get(0).get("username"));
	}

	@Test
	public void wrongPasswordKeepsTheProfilesAndReportsTheError() throws Exception {
		MobiAudit activity = launchWith("wrong");
		assertEquals(2, ProfileManager.getInstance().getProfileCount());
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SyncErrors"));
	}

	/** Starts the app with a stored job-board account and a profile of an MSP it no longer lists. */
	private MobiAudit launchWith(String password) throws Exception {
		ProfileManager pm = ProfileManager.getInstance();
		pm.loadProfiles();
		Profile account = new Profile("jobs", password, "https://audit-portal.example");
		account.setId("maj");
		account.setMAJ(true);
		pm.addProfile(account);
		Profile old = new Profile("jobs", password, "https://old.vendorhost.example");
		old.setId("old");
		pm.addProfile(old);
		AppTestSupport.resetApp();
		MobiAudit activity = AppTestSupport.launch().get();
		AppTestSupport.waitFor(() -> !SyncManager.getInstance().running, 30000);
		AppTestSupport.idle();
		return activity;
	}
}
