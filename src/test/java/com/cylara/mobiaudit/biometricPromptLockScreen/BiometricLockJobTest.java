/*
 * Drives the biometric lock around a survey through Robolectric. openSurvey resets the app, clears
 * the static last-pause time, starts the survey server, stores a profile and opens survey 1001
 * from a synced main screen. The tests answer the prompt by calling the callback held in
 * androidx's BiometricViewModel directly. They then check the cover fragment, the blocking dialog,
 * and the switch to the password LockScreen after a pause longer than
 * BiometricPromptLockScreen.GRACE_PERIOD_MILLIS.
 */
package com.cylara.mobiaudit.biometricPromptLockScreen;

import android.Manifest;
import android.widget.EditText;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.barcodeScanner.SimpleScannerActivity;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.cylara.mobiaudit.sync.SyncManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A survey opened from the inbox is covered and prompts for the device lock while a profile is stored. */
@RunWith(RobolectricTestRunner.class)
public class BiometricLockJobTest {

	/**
	 * Set only by openSurvey; it stays null in noLockWithoutAStoredProfile, which is why tearDown
	 * checks it.
	 */
	private SurveyServer server;
	private ActivityController<SurveyActivity> surveyController;
	private SurveyActivity survey;

	@After
	public void tearDown() {
		if (server != null) {
			// Waits up to 60 seconds for SyncManager to go idle, so a sync still in flight does
			// not run against a server that has already been stopped.
			AppTestSupport.waitFor(() -> !SyncManager.getInstance().running, 60000);
			server.stop();
		}
	}

	/** Opens survey 1001 from its inbox card, as the user does. */
	private void openSurvey() throws Exception {
		AppTestSupport.resetApp();
		// A fresh process has seen no pause yet (an unlock in an earlier test would start a grace period).
		java.lang.reflect.Field pause = BiometricPromptLockScreen.class.getDeclaredField("lastPauseTime");
		// setAccessible lets the test write the field whatever its visibility; the target is null
		// because the field is static.
		pause.setAccessible(true);
		pause.set(null, null);
		server = AppTestSupport.startServer();
		// Changed on the server before the sync, so the app receives survey 1001 carrying this
		// value.
		server.setSurveyField("1001", "AcceptanceRequired", "0");
		AppTestSupport.storeProfile("alice", "secret1", "p1");
		surveyController = AppTestSupport.openSurvey(AppTestSupport.launchSynced(server), "1001");
		survey = surveyController.get();
	}

	/** The sensor's side: the callback the prompt now waits on. */
	private static BiometricPrompt.AuthenticationCallback sensor(FragmentActivity activity) throws Exception {
		// ViewModelProvider returns the activity-scoped model, the instance the prompt on this
		// activity also uses.
		BiometricViewModel model = new ViewModelProvider(activity).get(BiometricViewModel.class);
		// getClientCallback is reached by reflection because it is not public; the callback it
		// returns belongs to whichever prompt was shown last.
		Method callback = BiometricViewModel.class.getDeclaredMethod("getClientCallback");
		callback.setAccessible(true);
		return (BiometricPrompt.AuthenticationCallback) callback.invoke(model);
	}

	private Object cover() {
		return survey.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_COVER");
	}

	@Test
	public void coverAndPromptRetryThenSuccessUncovers() throws Exception {
		openSurvey();
		assertNotNull(cover());
		BiometricPrompt.AuthenticationCallback first = sensor(survey);
		first.onAuthenticationError(BiometricPrompt.ERROR_CANCELED, "cancelled");
		// Runs one second of main-looper time so that any retry the cancel schedules has happened
		// before the callback is read again.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		BiometricPrompt.AuthenticationCallback retry = sensor(survey);
		// A different callback object shows that the cancel brought up a new prompt rather than
		// leaving the old one in place.
		assertNotSame(first, retry);
		retry.onAuthenticationSucceeded(null);
		AppTestSupport.idle();
		assertNull(cover());
	}

	@Test
	public void blockedSensorShowsTheMessageAndClosesTheScreen() throws Exception {
		openSurvey();
		// ERROR_NO_DEVICE_CREDENTIAL is answered with the app's block dialog instead of a new
		// prompt.
		sensor(survey).onAuthenticationError(BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL, "no credential");
		AppTestSupport.idle();
		DialogFragment blocked = (DialogFragment) survey.getSupportFragmentManager()
				.findFragmentByTag("FRAGMENT_TAG_CONFIRM_APP_BLOCK");
		// Pressing OK on the block dialog must finish the survey activity.
		blocked.getDialog().findViewById(R.id.buttonOk).performClick();
		assertTrue(survey.isFinishing());
	}

	/** The lock screen in a survey: back after more than the grace period, the password lock screen comes up in survey mode. */
	@Test
	public void surveyLeftLongerThanTheGracePeriodStartsTheLockScreen() throws Exception {
		openSurvey();
		// Drains every activity-for-result that opening the survey queued, so the next one read
		// after resume can only come from the lock.
		while (shadowOf(survey).getNextStartedActivityForResult() != null) {
			// what opening the survey started
		}
		surveyController.pause();
		// A real wall-clock sleep, 500 ms past the grace period, so the time since the pause
		// exceeds it; the test therefore takes at least that long.
		Thread.sleep(BiometricPromptLockScreen.GRACE_PERIOD_MILLIS + 500);
		surveyController.resume();
		ShadowActivity.IntentForResult started = shadowOf(survey).getNextStartedActivityForResult();
		assertEquals(MobiAudit.REQUEST_LOCK, started.requestCode);
		assertEquals(LockScreen.class.getName(), started.intent.getComponent().getClassName());
		LockScreen lock = Robolectric.buildActivity(LockScreen.class, started.intent).setup().get();
		// In survey mode the change-user button is disabled, so the lock can only be opened as the
		// current profile.
		assertFalse(lock.findViewById(R.id.buttonChangeUser).isEnabled());
		((EditText) lock.findViewById(R.id.password)).setText("secret1");
		lock.findViewById(R.id.buttonUnlock).performClick();
		AppTestSupport.idle();
		// Hands the lock screen's own result code back to the survey, as the system would on
		// return.
		shadowOf(survey).receiveResult(started.intent, shadowOf(lock).getResultCode(), null);
		// The pause that the lock screen caused does not lock again; a change of user closes the survey.
		surveyController.pause().resume();
		assertNull(shadowOf(survey).getNextStartedActivityForResult());
		assertFalse(survey.isFinishing());
		// An unlock result keeps the survey open, while result code 14 closes it.
		shadowOf(survey).receiveResult(started.intent, 14, null);
		assertTrue(survey.isFinishing());
	}

	@Test
	public void noLockWithoutAStoredProfile() throws Exception {
		AppTestSupport.resetApp();
		// Camera is granted so the scanner activity sets up fully; with no profile stored after
		// resetApp, no cover fragment may be added.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class).setup().get();
		assertNull(scanner.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_COVER"));
	}
}
