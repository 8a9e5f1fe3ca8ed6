/*
 * Exercises the app's web sections (job board, certifications and the per-profile pages) in a
 * Robolectric run of MobiAudit against a local test server. setUp resets the app's singletons,
 * starts the server, adds one profile and launches the activity, then waits for the launch's sync
 * to end. Each test opens a section from the menu and waits until the WebView's last loaded URL is
 * the expected page. It then acts through the "MobiAuditJobs" interface object or the WebView's
 * shadow, and reads the results from the activity's views, fragment manager and started intents.
 */
package com.cylara.maj.view;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.activities.SurveyInboxFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.notices.certifications.CertificationsFragment;
import com.cylara.mobiaudit.sync.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.ThreadPoolExecutor;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host opens the server's web sections in WebFragment with their session, and
 * the page's calls on "MobiAuditJobs" reach the host.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSectionJobTest {

	/**
	 * Base URL of the test profile; every expected page URL is this plus a path, and the cookie,
	 * location and download checks compare against it.
	 */
	private static final String SERVER = "https://audit-portal.example";

	private SurveyServer server;
	private Profile profile;
	private MobiAudit activity;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		// Runs before the launch, so any FileProvider lookup in this test builds its roots from
		// this test's storage directory rather than from a cache left by an earlier test.
		forgetFileProviderRoots();
		server = AppTestSupport.startServer();
		ProfileManager.getInstance().loadProfiles();
		// The id is used later to look the profile up after changePassword, and the MSP id is what
		// getCertificationIds must return.
		profile = new Profile("jobs", "secret5", SERVER);
		profile.setId("p-jobs");
		profile.setMspId("msp-1");
		ProfileManager.getInstance().addProfile(profile);
		activity = AppTestSupport.launch().get();
		// The launch's sync renews the profile's session (GetInbox clears its cookies): it ends before a section opens.
		AppTestSupport.waitFor(() -> !SyncManager.getInstance().running, 30000);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Takes whatever fragment now fills the main content slot, so the cast fails if the menu item
	 * did not open a WebFragment; the wait allows 10 s, tripled by waitFor.
	 */
	private WebFragment open(int menuId, String page) {
		activity.onOptionsItemSelected(new RoboMenuItem(menuId));
		WebFragment fragment = (WebFragment) AppTestSupport.content(activity);
		AppTestSupport.waitFor(() -> (SERVER + page).equals(shadowOf(webView(fragment)).getLastLoadedUrl()), 10000);
		return fragment;
	}

	private static WebView webView(WebFragment fragment) {
		return (WebView) fragment.getView().findViewById(R.id.webView);
	}

	/**
	 * Returns the object the fragment registered on its WebView under that name, or null if none
	 * was registered.
	 */
	private static MAJWebJSStuff jobs(WebFragment fragment) {
		return (MAJWebJSStuff) shadowOf(webView(fragment)).getJavascriptInterface("MobiAuditJobs");
	}

	@Test
	public void onlyTheSectionsOwnServerGetsTheLocation() {
		WebFragment fragment = open(R.id.menu_job_board, "/maj/jobboard.asp");
		WebChromeClient chrome = shadowOf(webView(fragment)).getWebChromeClient();
		// Boxed values stay null if a prompt never calls its callback, so "null" in the result
		// tells a missing answer from a denial.
		Boolean[] allowed = new Boolean[2];
		chrome.onGeolocationPermissionsShowPrompt(SERVER, (origin, allow, retain) -> allowed[0] = allow);
		chrome.onGeolocationPermissionsShowPrompt("https://linked-site.example", (origin, allow, retain) -> allowed[1] = allow);
		// The section's own origin is granted and a foreign origin is refused.
		assertEquals("[true, false]", java.util.Arrays.toString(allowed));
	}

	@Test
	public void jobBoardLoadsWithItsSessionAndThePageDrivesTheHost() {
		WebFragment fragment = open(R.id.menu_job_board, "/maj/jobboard.asp");
		assertTrue(CookieManager.getInstance().getCookie(SERVER).contains("ASPSESSIONID"));
		MAJWebJSStuff jobs = jobs(fragment);
		// The synchronous POST returns the page body; the signed-in text shows the request carried
		// the profile's session cookie.
		assertTrue(jobs.httpRequestPOST(SERVER + "/maj/jobboard.asp", "").contains("Signed in as jobs"));

		jobs.setHeaderTitle("Jobs near you");
		jobs.setHeaderVisible(false);
		jobs.showLoading();
		// The checks come after idle(), so any UI changes the calls post to the main looper have
		// run.
		AppTestSupport.idle();
		assertEquals("Jobs near you", activity.getTitle().toString());
		assertEquals(View.GONE, activity.getToolbar().getVisibility());
		assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.loading_mask).getVisibility());
		jobs.hideLoading();
		AppTestSupport.idle();
		assertEquals(View.GONE, fragment.getView().findViewById(R.id.loading_mask).getVisibility());

		// The format is filled by onDateSet; calling it directly with day 20 stands for the user
		// choosing a date, giving "picked(2026,11,20)".
		jobs.showDatePicker("picked(%d,%d,%d)", 2026, 11, 16);
		AppTestSupport.idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
		fragment.onDateSet(null, 2026, 11, 20);
		assertEquals("picked(2026,11,20)", shadowOf(webView(fragment)).getLastEvaluatedJavascript());
		// back on a picker reports the cancel and closes it
		jobs.showTimePicker("time(%d,%d)", 9, 30);
		AppTestSupport.idle();
		DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("timePicker");
		// Back on the time picker must evaluate "time(999999,0)" in the page and remove the
		// dialog's fragment.
		picker.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppTestSupport.idle();
		assertEquals("time(999999,0)", shadowOf(webView(fragment)).getLastEvaluatedJavascript());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("timePicker"));

		// the page changes the password of the section's profile
		jobs.changePassword("secret5b");
		// Read back through ProfileManager by id, so the check is on the stored profile that the
		// section belongs to.
		assertEquals("secret5b", ProfileManager.getInstance().getProfileById("p-jobs").getPassword());

		// the back key asks the page, which hands it back: the section closes
		activity.onBackPressed();
		// Back is first offered to the page; the host only leaves when the page answers with
		// backNotHandled.
		assertTrue(shadowOf(webView(fragment)).getLastEvaluatedJavascript().contains("_mobileAppBackBtnHandler"));
		jobs.backNotHandled();
		AppTestSupport.idle();
		assertTrue(AppTestSupport.content(activity) instanceof SurveyInboxFragment);
	}

	@Test
	public void goJobBoardOpensTheBoardAgainAndGoInboxReturns() {
		MAJWebJSStuff jobs = jobs(open(R.id.menu_job_board, "/maj/jobboard.asp"));
		jobs.goJobBoard();
		AppTestSupport.idle();
		MAJWebJSStuff board = jobs((WebFragment) AppTestSupport.content(activity));
		// A different interface object shows that goJobBoard replaced the fragment with a new
		// WebFragment instead of reusing the old one.
		assertTrue(board != jobs);
		board.goInbox();
		AppTestSupport.idle();
		assertTrue(AppTestSupport.content(activity) instanceof SurveyInboxFragment);
	}

	@Test
	public void asyncPostRenewsAnExpiredSessionAndRetriesOnce() {
		WebFragment fragment = open(R.id.menu_job_board, "/maj/jobboard.asp");
		MAJWebJSStuff jobs = jobs(fragment);
		// Expires the session, so the first async POST fails and the host must renew the session
		// before retrying.
		jobs.testKillSession();
		String key = jobs.httpRequestPOSTAsync("/maj/mypay.asp", "");
		AppTestSupport.waitFor(() -> String.valueOf(shadowOf(webView(fragment)).getLastEvaluatedJavascript())
				.startsWith("httpRequestCallBack('" + key + "'"), 10000);
		assertTrue(decode(shadowOf(webView(fragment)).getLastEvaluatedJavascript()).contains("Signed in as jobs"));
		// Exactly two mypay requests: the one that hit the expired session and a single retry.
		assertEquals(2, server.getReceived("maj").stream().filter(r -> String.valueOf(r).contains("mypay")).count());
	}

	@Test
	public void aThirdSessionRetryWithinTwoMinutesEndsInTheNoConnectionMessage() {
		WebFragment fragment = open(R.id.menu_job_board, "/maj/jobboard.asp");
		// The first two retries each reach the server's msplist and keep the error mask hidden;
		// the third, made straight after, shows it.
		for (int i = 1; i <= 2; i++) {
			int before = server.getReceived("msplist").size();
			jobs(fragment).retryWithNewSession();
			// The retry's session task has answered before the next retry.
			AppTestSupport.waitFor(() -> server.getReceived("msplist").size() > before
					&& ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 10000);
			AppTestSupport.idle();
			assertEquals(View.GONE, fragment.getView().findViewById(R.id.error_mask).getVisibility());
		}
		jobs(fragment).retryWithNewSession();
		AppTestSupport.idle();
		assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.error_mask).getVisibility());
	}

	@Test
	public void loadErrorOffersRetryAndAuthFailureSaysWrongPassword() throws Exception {
		// With the server stopped the first load fails, and the fragment must show the
		// no-connection message.
		server.stop();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_job_board));
		WebFragment fragment = (WebFragment) AppTestSupport.content(activity);
		View root = fragment.getView();
		AppTestSupport.waitFor(() -> root.findViewById(R.id.error_mask).getVisibility() == View.VISIBLE, 20000);
		assertEquals("No connection to the server. Please check your internet connection and try again.",
				((TextView) root.findViewById(R.id.error_msg)).getText().toString());

		// The new server is stored in the field, so tearDown stops this one instead of the stopped
		// one.
		server = AppTestSupport.startServer();
		root.findViewById(R.id.error_retry).performClick();
		AppTestSupport.waitFor(() -> (SERVER + "/maj/jobboard.asp").equals(shadowOf(webView(fragment)).getLastLoadedUrl()), 10000);
		assertEquals(View.GONE, root.findViewById(R.id.error_mask).getVisibility());

		profile.setPassword("wrong");
		// Clearing the cookie store forces a fresh log-in, which now fails with the wrong
		// password.
		profile.setCookieStore(null);
		root.findViewById(R.id.error_retry).performClick();
		AppTestSupport.waitFor(() -> root.findViewById(R.id.error_mask).getVisibility() == View.VISIBLE, 10000);
		assertEquals("Wrong user name or password.", ((TextView) root.findViewById(R.id.error_msg)).getText().toString());
		// Log out is offered for MAJ profiles only
		assertEquals(View.GONE, root.findViewById(R.id.error_logout).getVisibility());
	}

	@Test
	public void linksDownloadsAndFileInputsLeaveThePage() {
		WebFragment fragment = open(R.id.menu_job_board, "/maj/jobboard.asp");
		WebView webView = webView(fragment);
		// A page on the section's own server stays in the WebView (false); a mailto link is taken
		// over (true) and started as an activity carrying the same URI.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, SERVER + "/maj/mypay.asp"));
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:help@audit-portal.example"));
		assertEquals(Uri.parse("mailto:help@audit-portal.example"), shadowOf(activity).getNextStartedActivity().getData());

		// The download must go to DownloadManager as one request carrying the session cookie in
		// its headers.
		shadowOf(webView).getDownloadListener().onDownloadStart(SERVER + "/files/report.pdf", "UA",
				"attachment; filename=report.pdf", "application/pdf", 10);
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(manager).getRequestCount());
		assertTrue(shadowOf(shadowOf(manager).getRequest(0)).getRequestHeaders().toString().contains("ASPSESSIONID"));

		// With the camera granted, the file chooser opens as an ACTION_CHOOSER intent started for
		// a result.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Uri[][] chosen = new Uri[1][];
		ValueCallback<Uri[]> callback = value -> chosen[0] = value;
		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri picked = Uri.parse("content://media/external/images/1");
		// The picked image is delivered back through the fragment with RESULT_OK (-1) and must
		// reach the page's callback.
		fragment.onActivityResult(12563, -1, new Intent().setData(picked));
		assertEquals(picked, chosen[0][0]);
	}

	@Test
	public void certificationsListTheActiveProfilesAndOpenTheChosenOnesSection() {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_certifications));
		CertificationsFragment list = (CertificationsFragment) AppTestSupport.content(activity);
		ListView listView = list.getListView();
		// One row, since setUp stored a single profile.
		assertEquals(1, listView.getAdapter().getCount());
		View row = listView.getAdapter().getView(0, null, listView);
		assertEquals("jobs", ((TextView) row.findViewById(R.id.profileListTitle)).getText().toString());
		listView.performItemClick(row, 0, 0);
		WebFragment fragment = (WebFragment) AppTestSupport.content(activity);
		AppTestSupport.waitFor(() -> (SERVER + "/maj/certifications.asp").equals(shadowOf(webView(fragment)).getLastLoadedUrl()), 10000);
		// The key the test passes yields the profile's MSP id as JSON; any other key yields null.
		assertEquals("{\"MspID\":\"msp-1\"}", jobs(fragment).getCertificationIds("YOUR_APP_GUID"));
		assertNull(jobs(fragment).getCertificationIds("other"));
	}

	@Test
	public void eachProfileMenuOpensItsOwnSection() {
		// Menu ids and page names are parallel arrays matched by index.
		int[] menus = {R.id.menu_my_pay, R.id.menu_my_applications, R.id.menu_get_referred, R.id.menu_my_profile};
		String[] pages = {"mypay", "myapplications", "getreferred", "myprofile"};
		for (int i = 0; i < menus.length; i++) {
			activity.onOptionsItemSelected(new RoboMenuItem(menus[i]));
			ListView listView = ((CertificationsFragment) AppTestSupport.content(activity)).getListView();
			// A null row view is enough for the click; position 0 is the only profile.
			listView.performItemClick(null, 0, 0);
			WebFragment fragment = (WebFragment) AppTestSupport.content(activity);
			// Checks the fragment's URL argument rather than the loaded URL, so no waiting is
			// needed.
			assertEquals(SERVER + "/maj/" + pages[i] + ".asp", fragment.getArguments().getString("ARG_URL"));
		}
	}

	/**
	 * As on a device, the public folders (Download, Pictures) lie under the storage root that the
	 * FileProvider serves; and FileProvider forgets the roots of earlier tests.
	 */
	static void forgetFileProviderRoots() throws Exception {
		// Points the external storage directory at the path Environment gives for a null public
		// type.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
				android.os.Environment.getExternalStoragePublicDirectory(null).toPath());
		// FileProvider keeps its parsed roots in a static map; clearing it by reflection makes the
		// next lookup read them again.
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}

	/** The page-side text of an escaped script (JavaScript's unescape). */
	static String decode(String script) {
		// Matches "%uXXXX" (four hex digits) or "%XX" (two), lowercase hex only; "%u00e9" becomes
		// é and "%41" becomes A, and other text is left as it is.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("%u([0-9a-f]{4})|%([0-9a-f]{2})").matcher(script);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int c = Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(2), 16);
			// quoteReplacement is needed because a decoded "$" (from "%24") or "\" would otherwise
			// be read by appendReplacement as a group reference or escape.
			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(String.valueOf((char) c)));
		}
		// appendTail adds the text after the last match; a script with no escapes comes back
		// unchanged.
		return m.appendTail(sb).toString();
	}
}
