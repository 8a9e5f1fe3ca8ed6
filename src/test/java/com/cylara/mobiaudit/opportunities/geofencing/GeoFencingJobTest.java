/*
 * Drives geofencing end to end under Robolectric. setUp resets the app, starts the local survey
 * server, stores one profile, launches the main screen and waits for its start-up sync to finish,
 * so each test begins with no sync in flight. Each test first accepts the map's geofencing offer
 * through startServiceFromTheMapOffer, which builds the service from the very intent the app
 * started. It then feeds positions through moveTo and reads the posted notification by its fixed
 * id through notification(). The static dismissed flag and the offline flag are reset in setUp so
 * that a value left by an earlier test cannot carry over.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.opportunities.OpportunitiesManager;
import com.cylara.mobiaudit.opportunities.OpportunitiesMapFragment;
import com.cylara.mobiaudit.sync.SyncManager;
import com.NEWmobiAudit.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map offers geofencing, switching it on starts GeoFencingService, which loads the
 * opportunities around the device's location and posts the nearby-opportunity notification; its tap
 * opens the map there and its removal is remembered.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoFencingJobTest {

	private SurveyServer server;
	private MobiAudit activity;
	private GeoFencingService service;
	/**
	 * The Robolectric application: its shadow records granted permissions and started services,
	 * and its notification manager is where the tests read what the service posted.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		// Online mode and a fine-location grant set the conditions the service runs under in both
		// tests.
		BaseApplication.offlineMode = false;
		GeoFencingService.notificationDismissed = false;
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		server = AppTestSupport.startServer();
		AppTestSupport.storeProfile("alice", "secret1", "p1");
		activity = AppTestSupport.launch().get();
		// Polls up to 60 s for the start-up sync to end, so the opportunity lookups the tests
		// trigger start from a settled state.
		AppTestSupport.waitFor(() -> !SyncManager.getInstance().running, 60000);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void nearbyOpportunityIsNotifiedAndItsTapOpensTheMapThere() {
		startServiceFromTheMapOffer();
		moveTo(51.5205, -0.1005);
		// The lookup completes off the test's own steps, so the notification is polled for up to
		// 20 s instead of being checked at once.
		AppTestSupport.waitFor(() -> notification() != null, 20000);
		Notification notification = notification();
		assertTrue(shadowOf(notification).getContentText().toString().contains("Market Hall"));

		// The content intent is a PendingIntent; its saved Intent is replayed into a fresh
		// MobiAudit to act out the user's tap.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		ActivityController<MobiAudit> tapped = Robolectric.buildActivity(MobiAudit.class, tap).setup();
		AppTestSupport.idle();
		OpportunitiesMapFragment map = (OpportunitiesMapFragment) AppTestSupport.content(tapped.get());
		// The map arrives asynchronously. The camera is then expected at latitude 51.52 within
		// 0.0001 and zoom 14, not at the reported 51.5205, which lies 0.0005 away and outside the
		// tolerance.
		AppTestSupport.waitFor(() -> map.map != null, 5000);
		assertEquals(51.52, map.map.getCameraPosition().target.latitude, 0.0001);
		assertEquals(14, map.map.getCameraPosition().zoom, 0.01);
		// The user goes on to the inbox; the screen recreated keeps it.
		tapped.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_inbox));
		tapped.recreate();
		AppTestSupport.idle();
		assertFalse(AppTestSupport.content(tapped.get()) instanceof OpportunitiesMapFragment);

		// Broadcasting the delete intent acts out the user swiping the notification away, which
		// must set the static flag.
		app.sendBroadcast(shadowOf(notification.deleteIntent).getSavedIntent());
		AppTestSupport.idle();
		assertTrue(GeoFencingService.notificationDismissed);
		// Cancelling clears the shadow's record, so the following null check can only see a fresh
		// post; the move of 0.001 degrees of latitude stays beside the same place.
		app.getSystemService(NotificationManager.class).cancel(12352);
		moveTo(51.5215, -0.1005);
		assertNull("a removed notification is not posted again for the same opportunity", notification());
	}

	@Test
	public void movingAwayCancelsTheNotificationAndFarMovesReloadTheRows() {
		startServiceFromTheMapOffer();
		moveTo(51.5205, -0.1005);
		AppTestSupport.waitFor(() -> notification() != null, 20000);

		// 5 miles away: still within the 75 of the last lookup, so the cached rows are checked.
		moveTo(51.59, -0.10);
		assertNull(notification());
		// Exactly one row is still held after the 5-mile move.
		assertEquals(1, OpportunitiesManager.getAltInstance().getAllRows().size());

		// Aberdeen, hundreds of miles on: the rows are loaded for the new place.
		moveTo(57.1497, -2.0943);
		AppTestSupport.waitFor(() -> notification() != null, 20000);
		assertTrue(shadowOf(notification()).getContentText().toString().contains("Harbour"));
	}

	/** Opens the map, accepts its offer to switch geofencing on and runs the service that starts. */
	private void startServiceFromTheMapOffer() {
		// Choosing the opportunities item opens the map, which is expected to show its offer under
		// the tag geofencingDialog.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_opportunities));
		AppTestSupport.idle();
		DialogFragment offer = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("geofencingDialog");
		// The dialog fragment creates its Dialog later, so it is polled for up to 5 s before its
		// positive button can be clicked.
		AppTestSupport.waitFor(() -> offer.getDialog() != null, 5000);
		((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		// The service is not run by itself: the started intent is taken from the application's
		// shadow and checked to target GeoFencingService. Then buildService with create and
		// startCommand(0, 1) runs the lifecycle the system would.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GeoFencingService.class.getName(), started.getComponent().getClassName());
		// Kept in the field so moveTo can reset the service's lastUpdateTime before each fix.
		service = Robolectric.buildService(GeoFencingService.class, started).create().startCommand(0, 1).get();
		AppTestSupport.idle();
	}

	/**
	 * Feeds one location fix. Without zeroing lastUpdateTime first, fixes reported in quick
	 * succession would fall inside the service's 25 s window.
	 */
	private void moveTo(double latitude, double longitude) {
		service.lastUpdateTime = 0; // more than the service's 25 s have passed
		AppTestSupport.reportLocation(latitude, longitude);
	}

	/**
	 * Returns the notification posted under the id 12352 the tests share, or null when none is
	 * showing; the shadow manager keeps a posted notification until it is cancelled.
	 */
	private Notification notification() {
		ShadowNotificationManager manager = shadowOf(app.getSystemService(NotificationManager.class));
		return manager.getNotification(12352);
	}
}
