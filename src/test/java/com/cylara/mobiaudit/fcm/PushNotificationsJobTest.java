/*
 * Runs the push path against a live SurveyServer. setUp resets the app, stores a profile with id
 * p1 and launches a synced main screen, so each test starts after a sync that has already talked
 * to the server. deliver builds the messaging service and hands it a new-survey message for a
 * given profile. The tests then check the server's push registrations and whether notification
 * 5321 was posted, with inbox notifications on, with them off, and for a profile set inactive.
 */
package com.cylara.mobiaudit.fcm;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.sync.SyncManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The sync registers the push token; a new-surveys message becomes the inbox notification. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsJobTest {

	private SurveyServer server;
	private ActivityController<MobiAudit> controller;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = AppTestSupport.startServer();
		AppTestSupport.storeProfile("alice", "secret1", "p1");
		controller = AppTestSupport.launchSynced(server);
	}

	@After
	public void tearDown() {
		// Unlike the biometric tests, this does not wait for SyncManager, so each test that starts
		// a sync waits for it to finish itself.
		server.stop();
	}

	private void deliver(String profileId) {
		Bundle data = new Bundle();
		data.putString("profile_id", profileId);
		data.putString("survey_title", "Store visit");
		data.putString("survey_location", "Main Street");
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
	}

	private NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void theSyncRegistersTheTokenAndANewSurveysMessageIsShown() {
		// Reads the first registration the server recorded; its value is a map holding the login
		// and the device registration token.
		Map<?, ?> registration = (Map<?, ?>) server.getPushRegistrations().values().iterator().next();
		assertEquals("alice", registration.get("login"));
		// The token sent during sync must equal the instance token Firebase reports for this
		// device.
		assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), registration.get("registration"));

		deliver("p1");
		assertNotNull(shadowOf(notifications()).getNotification(5321));
	}

	@Test
	public void withInboxNotificationsOffTheMainScreenSyncsOnResume() {
		// commit writes synchronously, so the setting is in place before deliver runs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_inbox_notifications", false).commit();
		// Counts the GetInbox requests so far; the wait below looks for at least one more than
		// this.
		int inboxCalls = server.getReceived("GetInbox").size();
		deliver("p1");
		assertNull(shadowOf(notifications()).getNotification(5321));

		controller.pause().resume();
		// A new GetInbox request shows that resume started a sync, and the wait also requires the
		// sync to finish before tearDown stops the server.
		AppTestSupport.waitFor(() -> server.getReceived("GetInbox").size() > inboxCalls && !SyncManager.getInstance().running, 60000);
	}

	@Test
	public void anInactiveProfileUnregistersAndShowsNothing() {
		assertEquals(1, server.getPushRegistrations().size());
		ProfileManager.getInstance().getProfileById("p1").setActive(false);
		// saveProfiles persists the inactive flag before the message is delivered.
		ProfileManager.getInstance().saveProfiles();
		deliver("p1");
		// The server drops alice's registration.
		AppTestSupport.waitFor(() -> server.getPushRegistrations().isEmpty(), 30000);
		// Unregistering is waited for with up to 30 seconds, and no notification may be posted for
		// the inactive profile.
		assertNull(shadowOf(notifications()).getNotification(5321));
	}
}
