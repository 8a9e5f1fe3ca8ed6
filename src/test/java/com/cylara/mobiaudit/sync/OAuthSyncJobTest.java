/*
 * Sets up profile p1 with a stored OAuth state holding only a refresh token, restarts the app so
 * it starts from that profile and state, then switches the profile to OAuth and syncs from the
 * menu. setUp's order matters: the config is saved before the second resetApp, and setProfileOAuth
 * runs only after the sync started at launch has ended. The test then checks that the server's
 * work allocation becomes a named survey and a proto, that a token request and a query with the
 * profile's login were sent, and that answers and status saved on the device survive a second
 * sync.
 */
package com.cylara.mobiaudit.sync;

import android.net.Uri;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.StorageFiles;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * An OAuth profile (ProfileManager.setProfileOAuth) syncs its work allocations through the
 * token request and /api/v2/query into gen-3 protos and surveys.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthSyncJobTest {

	private SurveyServer server;
	private MobiAudit activity;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = AppTestSupport.startServer();
		ProfileManager.getInstance().loadProfiles();
		Profile profile = new Profile("alice", "secret1", "https://audit-portal.example");
		profile.setId("p1");
		ProfileManager.getInstance().addProfile(profile);
		// The AuthState is stored for p1 through the main screen, before the app is reset and
		// launched again.
		BaseApplication.getInstance().getMainScreen().saveConfig("p1", authorizedState("rt-alice-seed"));
		AppTestSupport.resetApp();
		activity = AppTestSupport.launch().get();
		// Waits up to 30 seconds for the launch sync to end before the profile is switched to
		// OAuth.
		AppTestSupport.waitFor(() -> !SyncManager.getInstance().running, 30000);
		ProfileManager.getInstance().setProfileOAuth("p1", true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void workAllocationsBecomeSurveysAndKeepLocalWork() {
		sync();
		Survey survey = oauthSurvey();
		assertEquals("Shelf check", survey.name);
		assertEquals("0", survey.isNotDecline);
		// The due time must be under a year's worth of minutes, 60 × 24 × 365 = 525600.
		assertTrue(Long.parseLong(survey.dueInMinutes) < 60L * 24 * 365);
		assertNotNull(InboxManager.getInstance().getInbox("p1").getProtoById().get("sf-1"));
		assertFalse(server.getReceived("oauth-token").isEmpty());
		// The query the sync sent must carry the profile's user name as its login.
		assertEquals("alice", server.getReceived("query").get(0).get("_login"));

		// work saved on the device survives the next sync
		StorageFiles.writeSurvey("p1", "wa-1", "&q1=yes");
		// stat is set on the in-memory survey; oauthSurvey re-fetches it after the sync to show it
		// kept the value.
		survey.stat = "saved";
		sync();
		assertEquals("&q1=yes", StorageFiles.readSurvey("p1", "wa-1"));
		assertEquals("saved", oauthSurvey().stat);
	}

	private void sync() {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sync));
		// Waits up to 30 seconds for the menu sync to end.
		AppTestSupport.waitFor(() -> !SyncManager.getInstance().running, 30000);
	}

	private Survey oauthSurvey() {
		Inbox inbox = InboxManager.getInstance().getInbox("p1");
		// Allocation surveys are found by their server survey id, not by the inbox id.
		return inbox.getSurveysByServerSurveyId().get("wa-1");
	}

	/** The state an OAuth sign-in leaves: the server's endpoints and a refresh token. */
	private static AuthState authorizedState(String refreshToken) {
		// The configuration holds the authorize and token endpoints the sign-in used.
		AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
				Uri.parse("https://audit-portal.example/oauth/authorize"), Uri.parse("https://audit-portal.example/oauth/token"));
		AuthorizationRequest request = new AuthorizationRequest.Builder(config, "mobiaudit",
				ResponseTypeValues.CODE, Uri.parse("com.NEWmobiAudit:/oauth")).build();
		AuthorizationResponse response = new AuthorizationResponse.Builder(request)
				.setAuthorizationCode("code").setState(request.getState()).build();
		AuthState state = new AuthState(response, null);
		// The token response sets only a token type and the refresh token, and the test expects
		// the sync to send a token request.
		state.update(new TokenResponse.Builder(response.createTokenExchangeRequest())
				.setTokenType("Bearer").setRefreshToken(refreshToken).build(), null);
		return state;
	}
}
