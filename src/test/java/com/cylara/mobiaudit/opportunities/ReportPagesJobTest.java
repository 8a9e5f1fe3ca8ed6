/*
 * Opens the report, self-assign and back-check pages from the inbox menus, and checks what their
 * ApplyActivity loads and answers through its JavaScript bridges. Setup calls launchSynced, which
 * shapes the server's surveys and store dataset and waits for the first sync. openLevels then
 * walks down the inbox by tapping the row for client 77, store 501 or family 11 at each level.
 * open picks a menu item and builds the ApplyActivity it asked for, keeping its intent in started
 * for a later result.
 */
package com.cylara.mobiaudit.opportunities;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.activities.InstancesFragment;
import com.cylara.mobiaudit.activities.ScriptsFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.parts.BaseInboxFragment;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.quotas.QuotasJSStuff;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.cylara.mobiaudit.sync.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The quota / progress report, the ECS summary report, self-assign and back-check,
 * opened from the scripts and instances menus of the inbox levels and shown in ApplyActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportPagesJobTest {

	/**
	 * Name of the store resource file on the server, and the id findAdressDBDataset is expected to
	 * return.
	 */
	private static final String STORES = "6C1E0F3A-2B44-4C2D-9E51-0A1B2C3D4E5F";

	private SurveyServer server;
	private MobiAudit activity;
	private Intent started;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = AppTestSupport.startServer();
		activity = launchSynced(server);
	}

	/**
	 * Instance 1001 and the template 1003 share client 77, store 501 and family 11 (an ECS script
	 * with quotas); the store list is the client's address data set. Adds alice, starts the app and
	 * waits for its sync.
	 */
	public static MobiAudit launchSynced(SurveyServer server) throws Exception {
		for (String id : new String[]{"1001", "1003"}) {
			server.setSurveyField(id, "MystClientID", "77");
			server.setSurveyField(id, "MystClientName", "Example Retail");
			server.setSurveyField(id, "MystLocationID", "501");
			server.setSurveyField(id, "locid", "501");
			server.setSurveyField(id, "location", "High Street");
			server.setSurveyField(id, "familyID", "11");
			server.setSurveyField(id, "familyName", "Store checks");
			server.setSurveyField(id, "EvaluationTypeID", 2006);
		}
		// 1002 belongs to client 78, so first77 must skip its row.
		server.setSurveyField("1002", "MystClientID", "78");
		server.setSurveyField("1002", "MystClientName", "Kiosk Co");
		Path res = server.getWorkDir().resolve("resources/" + STORES + ".json");
		// replaceFirst on the first opening brace inserts two keys at the start of the JSON
		// object, so {"a":1} becomes {"dataSetName": "Address DB", "clientID": "77","a":1}.
		Files.writeString(res, Files.readString(res).replaceFirst("\\{", "{\"dataSetName\": \"Address DB\", \"clientID\": \"77\","));
		AppTestSupport.storeProfile("alice", "secret1", "p1");
		MobiAudit activity = AppTestSupport.launch().get();
		// Waiting for the quotas request first means the sync has begun; checking running alone
		// could pass before it starts.
		AppTestSupport.waitFor(() -> !server.getReceived("GetQuotas").isEmpty(), 30000);
		AppTestSupport.waitFor(() -> !SyncManager.getInstance().running, 60000);
		return activity;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void quotaReportFromTheInstancesMenuReadsItsDataThroughJSNativeQuotas() {
		ApplyActivity apply = open(openLevels(activity, 3), R.id.quota_report_button_menu);
		WebView webView = apply.findViewById(R.id.webView1);
		// The page URL carries client 77, store 501 and family 11 from the level reached.
		assertEquals("file:///android_asset/wwwQuotaReport/QuotaReport.html?clientid=77&objType=L&objID=501&fid=11",
				shadowOf(webView).getLastLoadedUrl());

		QuotasJSStuff quotas = (QuotasJSStuff) shadowOf(webView).getJavascriptInterface("JSNativeQuotas");
		// 7 is the callback id the answer echoes in RM.CallbackRegistry.execute(7,true,...).
		quotas.getReportData(7, 77, "501", "11");
		AppTestSupport.waitFor(() -> shadowOf(webView).getLastEvaluatedJavascript() != null, 10000);
		// No structure rows for this proto: the report still comes (ihl stays out of the JSON).
		String js = decode(shadowOf(webView).getLastEvaluatedJavascript());
		assertTrue(js, js.startsWith("RM.CallbackRegistry.execute(7,true,") && js.contains("\"project\":\"Example Retail\"")
				&& js.contains("\"structure\":[]") && js.contains("\"t_max\":5"));
	}

	@Test
	public void progressReportWhileSyncingShowsTheSyncMessage() {
		MobiAudit host = openLevels(activity, 2);
		// running is forced true only around the menu action and reset in finally, so a failing
		// action cannot leave later waits hanging.
		SyncManager.getInstance().running = true;
		try {
			menu(host).performIdentifierAction(R.id.quota_report_button_menu, 0);
		} finally {
			SyncManager.getInstance().running = false;
		}
		AppTestSupport.idle();
		// Instead of opening the report, the host shows the message_error dialog and starts no
		// activity.
		assertNotNull(host.getSupportFragmentManager().findFragmentByTag("message_error"));
		assertEquals(null, shadowOf(host).getNextStartedActivityForResult());
	}

	@Test
	public void ecsSummaryReportAnswersTheDetailsOfTheFirstInstance() {
		ApplyActivity apply = open(openLevels(activity, 3), R.id.ecs_summary_report_button_menu);
		WebView webView = apply.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/wwwEcsSummayReport/index.html?clientid=77&objType=L&objID=501&fid=11",
				shadowOf(webView).getLastLoadedUrl());
		Object bridge = shadowOf(webView).getJavascriptInterface("MobiAudit");
		String details = (String) call(bridge, "getEcsSummaryReportDetails", "77", "501", "11");
		assertTrue(details, details.contains("\"storeId\":\"501\"") && details.contains("Example Retail"));
		// For store 502 the bridge method throws, and call wraps that as an AssertionError.
		assertThrows(AssertionError.class, () -> call(bridge, "getEcsSummaryReportDetails", "77", "502", "11"));

		String guid = (String) call(bridge, "findAdressDBDataset", "77");
		assertEquals(STORES, guid);
		// Selecting the dataset by its id answers under callback id 4.
		call(bridge, "rawDatasetSelect", 4, guid, "", "");
		AppTestSupport.waitFor(() -> shadowOf(webView).getLastEvaluatedJavascript() != null, 10000);
		String js = decode(shadowOf(webView).getLastEvaluatedJavascript());
		assertTrue(js, js.startsWith("RM.CallbackRegistry.execute(4,true,") && js.contains("Station kiosk"));
	}

	@Test
	public void selfAssignLoadsTheServerPageAndReportsSuccessBack() {
		MobiAudit host = openLevels(activity, 2);
		ApplyActivity apply = open(host, R.id.self_assign_button_menu);
		WebView webView = apply.findViewById(R.id.webView1);
		AppTestSupport.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null, 10000);
		// Only the start of the URL is checked; the identityAlias value at its end is left open.
		assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl()
				.startsWith("https://audit-portal.example/document.asp?alias=ifield.clt.self.assign&clientId=77&storeId=501&identityAlias="));
		assertNotNull(shadowOf(webView).getJavascriptInterface("BackCheck"));

		((ApplyActivityJSStuff) shadowOf(webView).getJavascriptInterface("MobiAuditApply")).success();
		assertTrue(apply.isFinishing());
		ShadowActivity shadowApply = shadowOf(apply);
		assertEquals(Activity.RESULT_OK, shadowApply.getResultCode());
		assertTrue(shadowApply.getResultIntent().getBooleanExtra("EXTRAKEY_SUCCESS", false));
		// Back at the inbox, a success syncs the profile again; the test ends with that sync, which
		// would otherwise write into the next test's files.
		int inboxCalls = server.getReceived("GetInbox").size();
		// GetInbox calls are counted before the result goes back, and the wait needs a new call
		// plus a finished sync.
		shadowOf(host).receiveResult(started, shadowApply.getResultCode(), shadowApply.getResultIntent());
		AppTestSupport.waitFor(() -> server.getReceived("GetInbox").size() > inboxCalls && !SyncManager.getInstance().running, 20000);
	}

	@Test
	public void backCheckWithoutAnIdentityAliasClosesWithTheConnectionMessage() {
		MobiAudit host = openLevels(activity, 2);
		// Stopping the server first leaves back-check without an identity alias, so the screen
		// closes itself with a toast.
		server.stop();
		ApplyActivity apply = open(host, R.id.backcheck_button_menu);
		AppTestSupport.waitFor(apply::isFinishing, 20000);
		assertNotNull(ShadowToast.getLatestToast());
	}

	/** Goes from the inbox through projects, sample points and scripts down to the given level. */
	public static MobiAudit openLevels(MobiAudit activity, int level) {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_projects));
		AppTestSupport.idle();
		// Each pass taps the matching row: project 77, then store 501, then script 11, so level 2
		// ends on scripts and level 3 on instances.
		for (int i = 0; i < level; i++) {
			BaseInboxFragment fragment = (BaseInboxFragment) AppTestSupport.content(activity);
			ListView list = fragment.getListView();
			shadowOf(list).populateItems();
			shadowOf(list).performItemClick(first77(list.getAdapter()));
			AppTestSupport.idle();
		}
		// Any level other than 2 is expected to end on the instances list.
		Class<?> expected = level == 2 ? ScriptsFragment.class : InstancesFragment.class;
		assertEquals(expected, AppTestSupport.content(activity).getClass());
		return activity;
	}

	/** Opens an instance of the instances level the way the inbox does: its start dialog, then start. */
	public static SurveyActivity openSurvey(MobiAudit activity, String id) {
		ReportPagesJobTest.openLevels(activity, 3);
		ListView list = ((BaseInboxFragment) AppTestSupport.content(activity)).getListView();
		shadowOf(list).populateItems();
		// Clicks every row with the id; the loop does not stop at the first match.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (id.equals(((Survey) list.getAdapter().getItem(i)).getId())) {
				shadowOf(list).performItemClick(i);
			}
		}
		AppTestSupport.idle();
		// The click opens the START_SURVEY dialog; its start button starts SurveyActivity for a
		// result, and the activity is built from the recorded intent.
		DialogFragment start = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("START_SURVEY");
		start.getDialog().findViewById(R.id.buttonStart).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
		AppTestSupport.idle();
		return survey;
	}

	/** The row of client 77, store 501 or family 11 (the other instance lies elsewhere). */
	private static int first77(ListAdapter adapter) {
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Projects match on id, sample points on location id, and any other item is read as a
			// Script.
			String id = item instanceof Project ? ((Project) item).getId()
					: item instanceof SamplePoint ? ((SamplePoint) item).getLocID() : ((Script) item).getId();
			if ("77".equals(id) || "501".equals(id) || "11".equals(id)) {
				return i;
			}
		}
		// If no row matches, the test fails rather than tapping a wrong row.
		throw new AssertionError("no row for client 77");
	}

	private static Menu menu(MobiAudit host) {
		// Invalidating and idling rebuilds the toolbar menu for the fragment now shown, before the
		// menu is read.
		host.invalidateOptionsMenu();
		AppTestSupport.idle();
		return host.getToolbar().getMenu();
	}

	/** Picks the menu item and starts the ApplyActivity the host was asked to start under 10102. */
	private ApplyActivity open(MobiAudit host, int itemId) {
		// performIdentifierAction returns true only when the item was handled, so a hidden or
		// absent item fails here.
		assertTrue(menu(host).performIdentifierAction(itemId, 0));
		ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(MobiAudit.REQUEST_APPLY, next.requestCode);
		started = next.intent;
		ApplyActivity apply = Robolectric.buildActivity(ApplyActivity.class, started).setup().get();
		AppTestSupport.idle();
		return apply;
	}

	private static Object call(Object target, String name, Object... args) {
		// Takes the first public method with the name and argument count, without checking types;
		// any failure, including one the method throws, becomes an AssertionError.
		for (java.lang.reflect.Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(target, args);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no " + name);
	}

	/** The page-side text of a callback script (its JSON argument is %-escaped). */
	public static String decode(String script) {
		try {
			// URLDecoder turns + into a space, so literal plus signs are escaped first: a+b%20c
			// becomes a%2bb%20c and decodes to a+b c.
			return java.net.URLDecoder.decode(script.replace("+", "%2b"), "UTF-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
