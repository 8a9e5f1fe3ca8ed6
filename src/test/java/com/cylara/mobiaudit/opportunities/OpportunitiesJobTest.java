/*
 * Drives the opportunities screens end to end under Robolectric against a local server. Each test
 * starts from a reset app with cleared static map and summary caches, a granted location
 * permission and a saved camera. It then launches the main activity and waits for its first sync.
 * The helpers chain the way a user would: openMap loads rows and markers, tapMarkerOf opens the
 * list for a marker, openSummary opens the first row's summary, startApply builds ApplyActivity
 * from the intent the summary started and keeps that intent in pending, and returnResult hands the
 * activity's result back to the main activity.
 */
package com.cylara.mobiaudit.opportunities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.sync.SyncManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The opportunities map, list, summary and apply, from the app's start with alice's
 * stored profile; the last map camera of an earlier session lies over London at zoom 12, where the
 * server has opportunity 1501 (Aberdeen's 1502 is beyond the 90 miles asked for).
 */
@RunWith(RobolectricTestRunner.class)
public class OpportunitiesJobTest {

	/**
	 * Reassigned when a test restarts the server, so tearDown stops whichever server is current.
	 */
	private SurveyServer server;
	private MobiAudit activity;
	/** The intent the summary started ApplyActivity with, to return its result under. */
	private Intent pending;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		// These static fields outlive an activity; without resetting them to null and -1, a camera
		// or map type from an earlier test would carry over.
		for (String name : new String[]{"savedCameraPosition", "savedMapType"}) {
			Field f = OpportunitiesMapFragment.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("savedMapType") ? -1 : null);
		}
		// Cleared so that no summary cached by an earlier test is shown.
		OpportunitySummaryFragment.cachedSurveyId = null;
		OpportunitySummaryFragment.summaryXml = null;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// commit writes synchronously, so the saved camera is in place before the activity
		// launches.
		RuntimeEnvironment.getApplication().getSharedPreferences("GEO_LOCATION_PREFERENCES_FILE", Context.MODE_PRIVATE).edit()
				.putFloat("LAT", 51.51f).putFloat("LNG", -0.11f).putFloat("ZOOM", 12f).commit();
		server = AppTestSupport.startServer();
		AppTestSupport.storeProfile("alice", "secret1", "p1");
		activity = AppTestSupport.launch().get();
		// Waiting for the first sync to end keeps it from racing with the menu actions each test
		// starts with.
		AppTestSupport.waitFor(() -> !SyncManager.getInstance().running, 60000);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void mapLoadsClustersAndOpensTheTappedGroup() {
		OpportunitiesMapFragment map = openMap();
		TextView badge = activity.findViewById(R.id.opportunitiesBadge);
		// One opportunity lies in range of the saved camera, so the badge reads 1, and at zoom 12
		// the zoom-in hint is hidden.
		assertEquals("1", badge.getText().toString());
		assertEquals(View.GONE, map.getView().findViewById(R.id.zoomin).getVisibility());

		map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_toggle_satellite));
		assertEquals(4, map.map.getMapType());

		// Zoomed out below 11 the hint shows and nothing is reloaded for the new place.
		map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(57.15, -2.09), 10.9f));
		AppTestSupport.idle();
		assertEquals(View.VISIBLE, map.getView().findViewById(R.id.zoomin).getVisibility());
		assertFalse(OpportunitiesManager.getInstance().hasRunningTasks());
		// The rows still hold 1501 from the earlier load.
		assertEquals("1501", OpportunitiesManager.getInstance().getRowsForProfile("p1").get(0).getSurveyInstanceId());
		// Moving back to zoom 12 over the saved spot puts the marker on screen for the tap.
		map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.51, -0.11), 12));
		AppTestSupport.idle();

		tapMarkerOf(map, "1501");
		assertEquals("1501", listedRow(0).getSurveyInstanceId());

		activity.onBackPressed();
		// Back on the map, its list button lists the same single row.
		AppTestSupport.waitFor(() -> activity.findViewById(R.id.buttonList) != null, 10000);
		activity.findViewById(R.id.buttonList).performClick();
		AppTestSupport.idle();
		assertEquals(1, ((OpportunityListFragment) AppTestSupport.content(activity)).getListAdapter().getCount());
	}

	@Test
	public void listWithoutRowsShowsItsEmptyMessage() {
		// Opened straight from the menu without the map, the list has no rows and shows its empty
		// text.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_opportunities_list));
		AppTestSupport.idle();
		OpportunityListFragment list = (OpportunityListFragment) AppTestSupport.content(activity);
		assertEquals(0, list.getListAdapter().getCount());
		assertEquals("No open opportunities in this area.",
				((TextView) list.getView().findViewById(android.R.id.empty)).getText().toString());
	}

	@Test
	public void summaryThenApplyMarksTheRowApplied() {
		tapMarkerOf(openMap(), "1501");
		OpportunitySummaryFragment summary = openSummary();
		WebView webView = summary.getView().findViewById(R.id.webView);
		// The summary page reads its text through the MobiAudit bridge; trim drops surrounding
		// whitespace before the comparison.
		assertEquals("<summary><item>Market Hall, London</item><item>Pay 15.00 GBP</item></summary>",
				((OppsSummaryJSStaff) shadowOf(webView).getJavascriptInterface("MobiAudit")).getTheSummaryString().trim());

		ApplyActivity apply = startApply(summary);
		WebView applyView = apply.findViewById(R.id.webView1);
		AppTestSupport.waitFor(() -> shadowOf(applyView).getLastLoadedUrl() != null, 10000);
		// The apply URL carries the instance id and the profile's identity alias as query
		// parameters.
		assertEquals("https://audit-portal.example/mobiaudit/Proxy.asp?proxyCommand=applyforopp&InstanceID=1501&IdentityAlias=IA-alice-7f3c",
				shadowOf(applyView).getLastLoadedUrl());
		((ApplyActivityJSStuff) shadowOf(applyView).getJavascriptInterface("MobiAuditApply")).success();
		returnResult(apply);

		// currentMailboxRow is the static row the summary works on; a success result marks it
		// applied.
		assertTrue(BaseApplication.currentMailboxRow.getApplyed());
		summary.getView().findViewById(R.id.buttonApply).performClick();
		assertEquals("You have already applied for this opportunity.", ShadowToast.getTextOfLatestToast());
		// A second tap on apply only shows a toast and starts no further activity.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void failedApplicationLeavesTheRowOpen() {
		tapMarkerOf(openMap(), "1501");
		OpportunitySummaryFragment summary = openSummary();
		ApplyActivity apply = startApply(summary);
		((ApplyActivityJSStuff) shadowOf((WebView) apply.findViewById(R.id.webView1)).getJavascriptInterface("MobiAuditApply")).fail("");
		// An empty message finishes the screen straight away; the extra is read with default true,
		// so only an explicit false passes.
		assertTrue(apply.isFinishing());
		assertFalse(shadowOf(apply).getResultIntent().getBooleanExtra("EXTRAKEY_SUCCESS", true));
		returnResult(apply);
		assertFalse(BaseApplication.currentMailboxRow.getApplyed());
	}

	@Test
	public void failureMessageFromThePageIsShownBeforeTheScreenCloses() throws Exception {
		tapMarkerOf(openMap(), "1501");
		ApplyActivity apply = startApply(openSummary());
		ApplyActivityJSStuff bridge = (ApplyActivityJSStuff) shadowOf((WebView) apply.findViewById(R.id.webView1)).getJavascriptInterface("MobiAuditApply");
		// The bridge is called from a second thread and joined, as page JavaScript calls it off
		// the main thread; idle then lets the main looper show the dialog.
		Thread pageCall = new Thread(() -> bridge.fail("{\"message\":\"The position is filled.\"}"));
		pageCall.start();
		pageCall.join();
		AppTestSupport.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The position is filled.", shadowOf(dialog).getMessage().toString());
		// Dismissing with the negative button is what closes the screen with a failed result.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppTestSupport.idle();
		assertTrue(apply.isFinishing());
		assertFalse(shadowOf(apply).getResultIntent().getBooleanExtra("EXTRAKEY_SUCCESS", true));
	}

	@Test
	public void summaryFetchedWhileOfflineIsFetchedAgainLater() throws Exception {
		tapMarkerOf(openMap(), "1501");
		// The server is stopped before the summary opens, so its fetch fails and the bridge holds
		// no summary.
		server.stop();
		OpportunitySummaryFragment summary = openSummary();
		OppsSummaryJSStaff staff = (OppsSummaryJSStaff) shadowOf((WebView) summary.getView().findViewById(R.id.webView)).getJavascriptInterface("MobiAudit");
		assertNull(staff.getTheSummaryString());

		server = AppTestSupport.startServer();
		// Once a new server has started, asking the bridge again fetches the summary within 10
		// seconds.
		staff.getSummaryXML();
		AppTestSupport.waitFor(() -> staff.getTheSummaryString() != null, 10000);
	}

	@Test
	public void rowsCloseOnScreenShareOneMarker() throws Exception {
		// 1503 lies some 170 m from 1501 (a few pixels at zoom 12), 1504 some 17 km east.
		Files.write(server.getWorkDir().resolve("datasets/opportunities.json"), ("{\"data\":[" + row("1501", "-0.1000 51.5200")
				+ "," + row("1503", "-0.1020 51.5210") + "," + row("1504", "0.1500 51.5200") + "]}").getBytes(StandardCharsets.UTF_8));
		OpportunitiesMapFragment map = openMap();
		tapMarkerOf(map, "1503");
		// Tapping 1503 opens the shared marker's list with both close rows.
		assertEquals(2, ((OpportunityListFragment) AppTestSupport.content(activity)).getListAdapter().getCount());
		activity.onBackPressed();
		tapMarkerOf(map, "1504");
		assertEquals("1504", listedRow(0).getSurveyInstanceId());
		assertEquals(1, ((OpportunityListFragment) AppTestSupport.content(activity)).getListAdapter().getCount());
	}

	@Test
	public void logoThatFailedToLoadIsTriedAgain() throws Exception {
		// With the logo file gone, each thumbnail request fails; before counts the requests made
		// so far.
		Files.delete(server.getWorkDir().resolve("files/logos/store501.png"));
		long before = logoRequests();
		tapMarkerOf(openMap(), "1501");
		ListView list = ((OpportunityListFragment) AppTestSupport.content(activity)).getListView();
		// Redrawing the first row asks for the logo again, so at least two new requests show that
		// the failed load was retried.
		AppTestSupport.waitFor(() -> {
			list.getAdapter().getView(0, null, list); // the list redraws its row
			return logoRequests() >= before + 2;
		}, 10000);
	}

	private long logoRequests() {
		return server.getReceived("GetThumbnail").stream().filter(r -> String.valueOf(r.get("URL")).endsWith("/logos/store501.png")).count();
	}

	/**
	 * Builds one opportunity row as JSON; Geography is a WKT point with longitude before latitude,
	 * and LocationLogo is empty.
	 */
	private static String row(String id, String point) {
		return "{\"SurveyInstanceID\":\"" + id + "\",\"Title\":\"Opportunity " + id + "\",\"MystLocationName\":\"Place " + id
				+ "\",\"Geography\":\"POINT (" + point + ")\",\"DueDateLocal\":\"2027-01-10T17:00:00.000\",\"LocationLogo\":\"\"}";
	}

	/** Opens the map from the main menu and waits for its rows and markers. */
	private OpportunitiesMapFragment openMap() {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_opportunities));
		AppTestSupport.idle();
		OpportunitiesMapFragment map = (OpportunitiesMapFragment) AppTestSupport.content(activity);
		// Waits up to 20 seconds for the profile's rows, then idles again for work queued after
		// they arrive.
		AppTestSupport.waitFor(() -> OpportunitiesManager.getInstance().getRowsForProfile("p1") != null, 20000);
		AppTestSupport.idle();
		return map;
	}

	/** Taps the map where the marker of the given opportunity is drawn. */
	private void tapMarkerOf(OpportunitiesMapFragment map, String instanceId) {
		// If several rows share the id, the last one wins.
		LatLng position = null;
		for (MailboxRow row : OpportunitiesManager.getInstance().getRowsForProfile("p1")) {
			if (instanceId.equals(row.getSurveyInstanceId())) {
				position = row.getLatLng();
			}
		}
		// Copied into an effectively final local so the lambda can use it.
		LatLng target = position;
		AppTestSupport.waitFor(() -> {
			// The map is null until it is ready; idling and returning false retries.
			if (map.map == null) {
				AppTestSupport.idle();
				return false;
			}
			// Projects the row's position to screen pixels and taps 10 pixels above it, inside the
			// marker icon drawn above its anchor, with down and up 50 ms apart. The tap repeats
			// until the list screen shows.
			Point point = map.map.getProjection().toScreenLocation(target);
			View surface = map.getChildFragmentManager().findFragmentById(R.id.map_container).getView();
			long now = SystemClock.uptimeMillis();
			surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y - 10, 0));
			surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y - 10, 0));
			AppTestSupport.idle();
			return AppTestSupport.content(activity) instanceof OpportunityListFragment;
		}, 10000);
	}

	private MailboxRow listedRow(int position) {
		return (MailboxRow) ((OpportunityListFragment) AppTestSupport.content(activity)).getListAdapter().getItem(position);
	}

	/** Taps the first listed row and waits for the page to be told its summary is there. */
	private OpportunitySummaryFragment openSummary() {
		ListView list = ((OpportunityListFragment) AppTestSupport.content(activity)).getListView();
		// Lays out the list's child views, so getChildAt(0) has a row to click.
		shadowOf(list).populateItems();
		list.getChildAt(0).performClick();
		AppTestSupport.idle();
		OpportunitySummaryFragment summary = (OpportunitySummaryFragment) AppTestSupport.content(activity);
		WebView webView = summary.getView().findViewById(R.id.webView);
		((OppsSummaryJSStaff) shadowOf(webView).getJavascriptInterface("MobiAudit")).getSummaryXML();
		// getSummaryXML was called directly, as the page would call it; success shows as the
		// fragment loading javascript:summaryLoaded().
		AppTestSupport.waitFor(() -> "javascript:summaryLoaded()".equals(shadowOf(webView).getLastLoadedUrl()), 10000);
		return summary;
	}

	private ApplyActivity startApply(OpportunitySummaryFragment summary) {
		summary.getView().findViewById(R.id.buttonApply).performClick();
		// Robolectric records the intent instead of starting the activity, so ApplyActivity is
		// built from it by hand, and the intent is kept for returnResult.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("1501", started.intent.getStringExtra("EXTRAKEY_INSTANCE_ID"));
		pending = started.intent;
		ApplyActivity apply = Robolectric.buildActivity(ApplyActivity.class, started.intent).setup().get();
		AppTestSupport.idle();
		return apply;
	}

	private void returnResult(ApplyActivity apply) {
		// Delivers the apply screen's result code and intent to the main activity as the answer to
		// pending.
		shadowOf(activity).receiveResult(pending, shadowOf(apply).getResultCode(), shadowOf(apply).getResultIntent());
		AppTestSupport.idle();
	}
}
