package com.cylara.mobiaudit;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.NEWmobiAudit.R;
import com.cylara.maj.view.MAJWebJSStuff;
import com.cylara.mobiaudit.activities.SurveyInboxFragment;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.ShopperSettings;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.cylara.mobiaudit.sync.SyncManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import standin.server.SurveyServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: starts the app the way Android does (the runner has created the manifest's
 * Application; the launcher intent starts MobiAudit), waits for its background work, and resets
 * the process-wide singletons that Robolectric keeps from one test to the next.
 */
public final class AppTestSupport {

	/** The sample data of the stand-in server; tests start it on the port the app's URLs imply. */
	public static final String SERVER_DATA = "stubs/server/data";

	private static final String[] SINGLETONS = {
			"com.cylara.mobiaudit.model.AttachmentStore", "com.cylara.mobiaudit.model.UrlListRepository",
			"com.cylara.mobiaudit.model.InboxManager", "com.cylara.mobiaudit.model.SurveyManager",
			"com.cylara.mobiaudit.opportunities.OpportunitiesManager", "com.cylara.mobiaudit.sync.SyncManager",
			"com.cylara.mobiaudit.quotas.QuotaSourceRegistry"
	};

	private AppTestSupport() {
	}

	/** Clears the app's singletons, so each test starts as a fresh process would. */
	public static void resetApp() throws Exception {
		// A sync that the previous test left running ends on this test's looper: it is let go of
		// that test's screens (its sync dialog would unregister from this test's application) and
		// its end is waited for. A test that starts a sync waits for its end itself, since until
		// then it writes into whichever application is current.
		Field current = SyncManager.class.getDeclaredField("instance");
		current.setAccessible(true);
		SyncManager previous = (SyncManager) current.get(null);
		if (previous != null) {
			previous.setActivity(null);
			previous.setLockScreen(null);
			waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 60000);
		}
		for (String name : SINGLETONS) {
			Class<?> c = Class.forName(name);
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		ProfileManager pm = ProfileManager.getInstance();
		set(pm, "profiles", new ArrayList<>());
		set(pm, "profilesById", new HashMap<>());
		set(pm, "loaded", false);
		set(pm, "activeProfileId", null);
		set(pm, "listener", null);
		BaseApplication.setTourShown(false);
		// An earlier run chose the first (worldwide, English) office, so the launch opens the main screen.
		ShopperSettings.getInstance().setOffice(ShopperSettings.getInstance().getOffices().get(0));
	}

	private static void set(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	public static SurveyServer startServer() throws Exception {
		return SurveyServer.start(java.nio.file.Paths.get(SERVER_DATA), 443);
	}

	/** Stores a profile as a previous run of the app would have, so the next launch reads it back. */
	public static void storeProfile(String username, String password, String id) throws Exception {
		ProfileManager.getInstance().loadProfiles();
		com.cylara.mobiaudit.dao.Profile profile = new com.cylara.mobiaudit.dao.Profile(username, password, "https://audit-portal.example");
		profile.setId(id);
		ProfileManager.getInstance().addProfile(profile);
		resetApp();
	}

	/** Starts MobiAudit from the launcher intent and lets its first work settle. */
	public static ActivityController<MobiAudit> launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		launcher.setClassName("com.NEWmobiAudit", MobiAudit.class.getName());
		ActivityController<MobiAudit> controller = Robolectric.buildActivity(MobiAudit.class, launcher).setup();
		idle();
		return controller;
	}

	/** Starts MobiAudit as launch() does and waits until its first sync has fetched the inbox and ended. */
	public static ActivityController<MobiAudit> launchSynced(SurveyServer server) {
		ActivityController<MobiAudit> controller = launch();
		waitFor(() -> !server.getReceived("GetInbox").isEmpty() && !SyncManager.getInstance().running, 60000);
		return controller;
	}

	/**
	 * Opens the job board from the menu and, from its page, the log-in to a job-board account; fills
	 * it and confirms. The caller waits for the answer.
	 */
	public static void logInToJobBoard(MobiAudit activity, String username, String password) {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_job_board));
		WebView page = (WebView) content(activity).getView().findViewById(R.id.webView);
		((MAJWebJSStuff) shadowOf(page).getJavascriptInterface("MobiAuditJobs")).goLogin();
		idle();
		logIn(username, password);
	}

	/** Fills the log-in dialog on screen and confirms it. */
	public static void logIn(String username, String password) {
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.profileEditUsername)).setText(username);
		((EditText) login.findViewById(R.id.profileEditPassword)).setText(password);
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The row of the survey's card in the inbox list, or -1. */
	public static int card(ListView list, String surveyId) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Survey && surveyId.equals(((Survey) adapter.getItem(i)).getId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Opens the survey from its inbox card and the start dialog, as the user does, and starts the
	 * survey screen that the main screen asked for.
	 */
	public static ActivityController<SurveyActivity> openSurvey(ActivityController<MobiAudit> mainController, String surveyId) {
		MobiAudit main = mainController.get();
		ListView list = ((SurveyInboxFragment) content(main)).getListView();
		waitFor(() -> card(list, surveyId) >= 0, 10000);
		list.getAdapter().getView(card(list, surveyId), null, list).findViewById(R.id.surveyOpen).performClick();
		idle();
		((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("START_SURVEY")).getDialog()
				.findViewById(R.id.buttonStart).performClick();
		idle();
		mainController.pause().stop();
		ActivityController<SurveyActivity> controller = Robolectric.buildActivity(SurveyActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup();
		idle();
		return controller;
	}

	/** Runs the main looper's due work. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		// Limits are for a lightly loaded machine; a CI machine with fewer cores gets three times as long.
		long until = System.currentTimeMillis() + 3 * timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > until) {
				throw new AssertionError("condition not reached in " + timeoutMs + " ms");
			}
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The device reports a GPS fix half a minute after the last one, until the app's location
	 * broker has it (the broker falls back to the platform's providers once Play services fail).
	 */
	public static void reportLocation(double latitude, double longitude) {
		LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(manager).setLocationEnabled(true);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		waitFor(() -> {
			shadowOf(manager).simulateLocation(location);
			idle();
			Location latest = BaseApplication.getInstance().geoBroker.latestLocation;
			return latest != null && latest.getLatitude() == latitude && latest.getLongitude() == longitude;
		}, 20000);
	}

	public static Fragment content(MobiAudit activity) {
		return activity.getSupportFragmentManager().findFragmentById(com.NEWmobiAudit.R.id.main_content);
	}
}
