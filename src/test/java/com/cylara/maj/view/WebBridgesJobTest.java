/*
 * Tests the job board web fragment under Robolectric. Each test launches the main activity, picks
 * the job board from the menu and waits for the web view to load a page. It then takes the
 * JavaScript interfaces registered on the web view by name and calls their methods directly, as
 * the page would. Answers are read back as the last script the web view evaluated, which call()
 * waits for by matching the call's id. setUp resets the app, starts the local survey server and
 * adds the profile "p-jobs", which the notification test names in its payloads; tearDown stops the
 * server.
 */
package com.cylara.maj.view;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.WebView;

import com.NEWmobiAudit.R;
import com.cylara.maj.view.bridge.environment.EnvironmentBridgeApi;
import com.cylara.maj.view.jsbridge.AppWrapperBridge;
import com.cylara.maj.view.notification.NotificationsBridge;
import com.cylara.maj.view.screen.ScreenBridge;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.fcm.MyFirebaseMessagingService;
import com.cylara.mobiaudit.model.ProfileManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bridges the factory adds to the job board's web
 * view answer through RM.CallbackRegistry and publish their events on the page's eventBus.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBridgesJobTest {

	private SurveyServer server;
	private ActivityController<MobiAudit> controller;
	private MobiAudit activity;
	private WebFragment fragment;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		WebSectionJobTest.forgetFileProviderRoots();
		server = AppTestSupport.startServer();
		ProfileManager.getInstance().loadProfiles();
		Profile profile = new Profile("jobs", "secret5", "https://audit-portal.example");
		// The id is fixed so that the notification payloads and the register answer below can name
		// it.
		profile.setId("p-jobs");
		ProfileManager.getInstance().addProfile(profile);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void openJobBoard(Intent launch) {
		// With no launch intent the shared AppTestSupport launch is used; otherwise Robolectric's
		// setup() takes the activity built from the intent through create, start and resume.
		controller = launch == null ? AppTestSupport.launch() : Robolectric.buildActivity(MobiAudit.class, launch).setup();
		activity = controller.get();
		// The job board opens through the options menu handler; the cast to WebFragment fails if
		// any other fragment ends up as the content.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_job_board));
		fragment = (WebFragment) AppTestSupport.content(activity);
		webView = (WebView) fragment.getView().findViewById(R.id.webView);
		// Waits, with 10000 as the limit, until the web view has been asked to load a URL, so the
		// tests run against a loaded page.
		AppTestSupport.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null, 10000);
	}

	private <T> T bridge(String name) {
		// Unchecked cast: the variable the result is assigned to decides the bridge type, so a
		// name and type that don't match fail only when the bridge is used.
		return (T) shadowOf(webView).getJavascriptInterface(name);
	}

	/** Runs a page call and returns, unescaped, the callback script that answers it. */
	private String call(int id, Runnable pageCall) {
		// The answer may come later than the call, so the wait matches this call's id instead of
		// taking whatever script ran last; for id 1 it waits for a script starting
		// "RM.CallbackRegistry.execute(1,", and the comma keeps an answer for id 10 from matching.
		pageCall.run();
		AppTestSupport.waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript())
				.startsWith("RM.CallbackRegistry.execute(" + id + ","), 10000);
		return WebSectionJobTest.decode(shadowOf(webView).getLastEvaluatedJavascript());
	}

	@Test
	public void environmentBridgeAnswersItsSevenCalls() {
		openJobBoard(null);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is faked as a connected Wi-Fi network, which is why call 7 must
		// answer true.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		EnvironmentBridgeApi env = bridge("EnvironmentBridgeAPI");
		// The base URL answer is an empty string, which reaches the page as a quoted empty literal
		// inside unescape.
		assertEquals("RM.CallbackRegistry.execute(1,true,unescape('\"\"'))", call(1, () -> env.getApplicationBaseURL(1)));
		assertTrue(call(2, () -> env.getApplicationInstallID(2)).startsWith("RM.CallbackRegistry.execute(2,true,"));
		String apis = call(3, () -> env.getBridgeAPIs(3));
		// The getBridgeAPIs answer must list each of these five bridges by name.
		for (String name : new String[]{"NativeMapBridgeAPI", "EnvironmentBridgeAPI", "NotificationsBridgeApi", "AppWrapperBridgeAPI", "ScreenBridgeAPI"}) {
			assertTrue(name, apis.contains("\"name\":\"" + name + "\""));
		}
		assertTrue(call(4, () -> env.getPlatformInformation(4)).contains("\"applicationName\":\"MobiAudit.mysteryShoppers\""));
		assertTrue(call(5, () -> env.getUserAgent(5)).startsWith("RM.CallbackRegistry.execute(5,true,"));
		// Only the shape of the answer is checked, and either true or false passes.
		assertTrue(call(6, () -> env.getWebDebuggingEnabled(6)).matches(".*,true,unescape\\('(true|false)'\\)\\)"));
		assertEquals("RM.CallbackRegistry.execute(7,true,unescape('true'))", call(7, () -> env.isActiveNetworkWifi(7)));
	}

	@Test
	public void appWrapperOpensLinksAndSavesFilesToDownloads() throws Exception {
		openJobBoard(null);
		AppWrapperBridge wrapper = bridge("AppWrapperBridgeAPI");
		// openInBrowser answers null and starts a VIEW intent for the src link, which is read here
		// from the activity's started intents.
		assertEquals("RM.CallbackRegistry.execute(1,true,null)", call(1, () -> wrapper.openInBrowser(1, "{\"src\":\"https://example.org/doc\"}")));
		assertEquals(Uri.parse("https://example.org/doc"), shadowOf(activity).getNextStartedActivity().getData());

		// The saved file must hold "hi", the decoded form of data, under the name
		// filename.extension.
		String params = "{\"filename\":\"report\",\"extension\":\"txt\",\"data\":\"aGk=\"}";
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// With no app able to view the file, the answer is ERROR_CANNOT_OPEN_FILE, yet the file
		// has already been written to Downloads.
		String noViewer = call(2, () -> wrapper.persistAndOpenFile(2, params));
		assertTrue(noViewer, noViewer.contains("\"name\":\"ERROR_CANNOT_OPEN_FILE\""));
		assertEquals("hi", new String(Files.readAllBytes(new File(downloads, "report.txt").toPath())));

		ComponentName viewer = new ComponentName("org.viewer", "org.viewer.View");
		// A viewer activity that accepts VIEW on content URIs is registered, so the second save
		// can be opened.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("content");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		assertEquals("RM.CallbackRegistry.execute(3,true,null)", call(3, () -> wrapper.persistAndOpenFile(3, params)));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		// Saving the same name again doesn't overwrite the file: report.txt already exists, so the
		// new file gets the suffix "(1)".
		assertTrue(opened.getData().toString().endsWith("report(1).txt"));
		assertTrue(new File(downloads, "report(1).txt").exists());
	}

	@Test
	public void appWrapperRejectsBadParameters() {
		openJobBoard(null);
		AppWrapperBridge wrapper = bridge("AppWrapperBridgeAPI");
		assertTrue(call(1, () -> wrapper.openInBrowser(1, "{}")).contains("\"name\":\"ERROR_INVALID_PARAMETERS\""));
		// A filename that climbs out of Downloads with ".." is refused the same way as missing
		// parameters.
		assertTrue(call(2, () -> wrapper.persistAndOpenFile(2, "{\"filename\":\"../../outside\",\"extension\":\"txt\",\"data\":\"aGk=\"}"))
				.contains("\"name\":\"ERROR_INVALID_PARAMETERS\""));
	}

	@Test
	public void screenBridgeReportsLocksAndPublishesOrientation() {
		openJobBoard(null);
		ScreenBridge screen = bridge("ScreenBridgeAPI");
		// Robolectric's default configuration is portrait.
		assertTrue(call(1, () -> screen.orientationGet(1)).contains("{\"orientation\":\"portrait\"}"));
		// A lock that succeeds answers an empty status and sets the activity's requested
		// orientation.
		assertTrue(call(2, () -> screen.orientationLock(2, "landscape")).contains("{\"status\":\"\"}"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		call(3, () -> screen.orientationUnlock(3));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The fragment gets a landscape configuration directly; once the looper is idle, the
		// change has to appear as an eventBus event in the page.
		fragment.onConfigurationChanged(landscape);
		AppTestSupport.idle();
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript()
				.contains("eventBus.publish('ScreenOrientationChange', {\"orientation\":\"landscape\"})"));
	}

	@Test
	public void screenBridgeLocksOnlyToPortraitOrLandscape() {
		openJobBoard(null);
		ScreenBridge screen = bridge("ScreenBridgeAPI");
		// The lock value is case-sensitive: "Landscape" and null are both refused and leave the
		// orientation unlocked.
		assertTrue(call(1, () -> screen.orientationLock(1, "Landscape")).contains("\"name\":\"ERROR_INVALID_PARAMETERS\""));
		assertTrue(call(2, () -> screen.orientationLock(2, null)).contains("\"name\":\"ERROR_INVALID_PARAMETERS\""));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}

	@Test
	public void notificationsBridgeAnswersThePageAndForwardsMessages() {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.setClassName("com.NEWmobiAudit", MobiAudit.class.getName());
		// The launch intent looks like a tap on a custom notification for p-jobs, and the page
		// reads its payload back through consumeStartedFromNotification.
		launch.putExtra("EXTRAKEY_BACK_FROM_CUSTOM_NOTIFICATION", true);
		launch.putExtra("profile_id", "p-jobs");
		launch.putExtra("EXTRA_KEY_NOTIFICATION_PAYLOAD", "{\"data\":{\"profile_id\":\"p-jobs\"}}");
		openJobBoard(launch);
		NotificationsBridge notifications = bridge("NotificationsBridgeApi");
		assertEquals("RM.CallbackRegistry.execute(1,true,unescape('true'))", call(1, () -> notifications.isNotificationsAvailable(1)));
		assertEquals("RM.CallbackRegistry.execute(2,true,unescape('granted'))", call(2, () -> notifications.getPermissionStatus(2)));
		// profileChanged is false because the notification's profile is already the active one.
		assertTrue(call(3, () -> notifications.consumeStartedFromNotification(3))
				.contains("{\"message\":{\"data\":{\"profile_id\":\"p-jobs\"}},\"profileChanged\":false}"));
		// the job board's profile is the active one
		assertTrue(call(4, () -> notifications.register(4)).contains("\"profileId\":\"p-jobs\""));

		call(5, () -> notifications.showNotification(5, "{\"message\":{\"title\":\"New job\",\"body\":\"Near you\",\"data\":{\"profile_id\":\"p-jobs\"}}}"));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(manager).getNotification(5322));

		Bundle data = new Bundle();
		data.putString("profile_id", "p-jobs");
		data.putString("job", "42");
		// A push message built from a Bundle goes to a newly created messaging service; once the
		// looper is idle, the open page has to receive it as MessageReceived.
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
		AppTestSupport.idle();
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("eventBus.publish('NotificationApi.MessageReceived', {\"message\":"));

		// a notification tapped while the page is open
		controller.newIntent(new Intent(launch));
		AppTestSupport.idle();
		// A tap that arrives as a new intent to the running activity reaches the page as
		// MessageClicked.
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("eventBus.publish('NotificationApi.MessageClicked', {\"message\":"));
	}
}
