/*
 * Runs the job-board account flow against a SurveyServer. setUp stores one profile as p1, adds a
 * second with id old, resets the app again and launches a synced main screen. The first test logs
 * in through the job board and waits until an account is logged in and the sync has stopped. It
 * then checks the resulting profiles, a spawned survey, the profile list, logout through the
 * page's JavaScript interface, and a second login. The second test checks the error dialogs for an
 * empty and a wrong password.
 */
package com.cylara.mobiaudit.model;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.maj.view.MAJWebJSStuff;
import com.cylara.maj.view.WebFragment;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.settings.ProfileListFragment;
import com.cylara.mobiaudit.sync.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.HashSet;
import java.util.Set;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A job-board (MAJ) account logs in from the job board's page; the sync reads its MSP list
 * and makes the profile set match it: a profile is spawned for each listed MSP (its surveys reach
 * the inbox), one no longer listed is dropped. Logging out and in again keeps one account.
 */
@RunWith(RobolectricTestRunner.class)
public class JobBoardProfilesJobTest {

	private SurveyServer server;
	private MobiAudit activity;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = AppTestSupport.startServer();
		// alice's profile on the account's first MSP, and one of an MSP that the account no longer lists
		AppTestSupport.storeProfile("alice", "secret1", "p1");
		ProfileManager.getInstance().loadProfiles();
		Profile old = new Profile("jobs", "secret5", "https://portal.example");
		old.setId("old");
		ProfileManager.getInstance().addProfile(old);
		// resetApp runs again after both profiles are added, so the launched app starts from the
		// stored state with both profiles in place.
		AppTestSupport.resetApp();
		activity = AppTestSupport.launchSynced(server).get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void waitForLogIn() {
		// Both conditions are needed, because the account can appear before the sync that spawns
		// and drops profiles has finished.
		AppTestSupport.waitFor(() -> ProfileManager.getInstance().getLoggedInMajProfile() != null
				&& !SyncManager.getInstance().running, 60000);
	}

	@Test
	public void logInSpawnsAndDropsProfilesAndLogOutKeepsTheAccount() {
		AppTestSupport.logInToJobBoard(activity, "jobs", "secret5");
		waitForLogIn();
		Set<String> urls = new HashSet<>();
		for (Profile profile : ProfileManager.getInstance().getProfiles()) {
			urls.add(profile.getUrl());
		}
		// The dropped profile's URL is gone; three distinct URLs remain, one of them empty.
		assertEquals(Set.of("", "https://audit-portal.example", "https://demo.vendorhost.example"), urls);
		Profile account = ProfileManager.getInstance().getLoggedInMajProfile();
		assertEquals("IA-jobs-55d0", account.getIdentityAlias());
		// get(0) is the first loginProcess request the server received, and it must carry the
		// entered login.
		assertEquals("jobs", server.getReceived("loginProcess").get(0).get("login"));
		boolean spawnedSurvey = false;
		for (Survey survey : SurveyManager.getInstance().getAllSurveys()) {
			// |= keeps the flag set once any survey matches, so the loop needs no early break.
			spawnedSurvey |= "1004".equals(survey.getId()) && "https://demo.vendorhost.example".equals(survey.getProfile().getUrl());
		}
		assertTrue(spawnedSurvey);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_profiles));
		// The list fragment shows all three profiles, the account included.
		assertEquals(3, ((ProfileListFragment) AppTestSupport.content(activity)).getListAdapter().getCount());

		// the job board opens on a profile with a server, not on the account; its page logs out
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_job_board));
		WebFragment board = (WebFragment) AppTestSupport.content(activity);
		// The board opens on p1, the profile with a server.
		assertEquals("p1", board.getProfile().getId());
		((MAJWebJSStuff) shadowOf((android.webkit.WebView) board.getView().findViewById(R.id.webView)).getJavascriptInterface("MobiAuditJobs")).logout();
		AppTestSupport.idle();
		// The same account object is flagged as logged out, and no logged-in account remains.
		assertTrue(account.isMAJLogedOut());
		assertNull(ProfileManager.getInstance().getLoggedInMajProfile());

		AppTestSupport.logIn("jobs", "secret5");
		waitForLogIn();
		// Logging in again reuses the account: the flag is cleared on the same object and the
		// profile count stays at 3.
		assertFalse(account.isMAJLogedOut());
		assertEquals(3, ProfileManager.getInstance().getProfileCount());
	}

	@Test
	public void aWrongPasswordOrAnEmptyFieldIsRefused() {
		AppTestSupport.logInToJobBoard(activity, "jobs", "");
		// An empty field is refused with no wait, so this message comes up without a server round
		// trip.
		assertEquals("Please fill in all fields.", message());
		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
		// Runs the pending dismiss now so that the next dialog can be found under the same tag.
		activity.getSupportFragmentManager().executePendingTransactions();

		AppTestSupport.logInToJobBoard(activity, "jobs", "wrong");
		// The wrong password needs a server round trip, so the test waits up to 30 seconds for the
		// dialog to appear.
		AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null, 30000);
		assertEquals("Wrong user name or password.", message());
		// Both stored profiles remain and no account is added.
		assertEquals(2, ProfileManager.getInstance().getProfileCount());
		assertNull(ProfileManager.getInstance().getLoggedInMajProfile());
	}

	private String message() {
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
	}
}
