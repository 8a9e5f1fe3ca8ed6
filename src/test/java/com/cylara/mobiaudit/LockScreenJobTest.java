/*
 * Drives the lock screen that the main activity starts for result from its lock menu item, against
 * a local survey server with one stored profile. setUp launches a synced main activity, selects
 * the lock item, checks the request code and builds the lock activity from the captured intent, so
 * every test starts with both activities live. Tests type into the password field, click unlock or
 * confirm dialogs found by fragment tag, then check the toast, the lock screen's result code and
 * finishing state, the profile store and the count of GetInbox requests the server received.
 */
package com.cylara.mobiaudit;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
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

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock screen from the main menu: unlock, the 10th wrong try, change user, stop tracking. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenJobTest {

	private SurveyServer server;
	private MobiAudit main;
	/**
	 * The captured start request; tests hand its intent back to the main activity through
	 * receiveResult to see how it reacts to each result code.
	 */
	private ShadowActivity.IntentForResult started;
	private LockScreen lock;

	@Before
	public void setUp() throws Exception {
		// Runs before the server starts and the profile is stored, so the profile and launch below
		// build on the reset state.
		AppTestSupport.resetApp();
		server = AppTestSupport.startServer();
		AppTestSupport.storeProfile("alice", "secret1", "p1");
		main = AppTestSupport.launchSynced(server).get();
		// Selecting the lock item must start the lock screen for result; the LockScreen is then
		// built from that same intent, so it gets whatever extras the app puts there.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_lock));
		started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MobiAudit.REQUEST_LOCK, started.requestCode);
		lock = Robolectric.buildActivity(LockScreen.class, started.intent).setup().get();
	}

	@After
	public void tearDown() {
		// Waits up to 60 seconds for SyncManager to stop, since unlocking a locked profile and
		// changing user start syncs that could still be using the server when it stops.
		AppTestSupport.waitFor(() -> !SyncManager.getInstance().running, 60000);
		server.stop();
	}

	private void unlock(String password) {
		((EditText) lock.findViewById(R.id.password)).setText(password);
		// Idling after the click lets toasts, dialogs and the result code set by the click reach
		// the assertions.
		lock.findViewById(R.id.buttonUnlock).performClick();
		AppTestSupport.idle();
	}

	private void confirm(String tag) {
		// The dialog may appear only after background work, so this polls up to 20 seconds for the
		// tag before pressing the positive button.
		AppTestSupport.waitFor(() -> lock.getSupportFragmentManager().findFragmentByTag(tag) != null, 20000);
		DialogFragment dialog = (DialogFragment) lock.getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
	}

	@Test
	public void wrongPasswordWarnsAndProfilePasswordUnlocks() {
		// A wrong password leaves the screen open with the localized wrong-password toast; the
		// profile's own password then finishes it with result code 12.
		unlock("nope");
		assertEquals(LocalizationManager.getInstance().lookup("R.string.message_unlock_wrong_password"),
				ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isFinishing());
		unlock("secret1");
		assertEquals(12, shadowOf(lock).getResultCode());
		assertTrue(lock.isFinishing());
	}

	@Test
	public void tenthWrongTryLocksTheProfileAndOnlyTheServerUnlocksIt() {
		Profile profile = ProfileManager.getInstance().getProfileById("p1");
		// Nine wrong tries leave the profile unlocked; the tenth locks it and shows the error
		// container.
		for (int i = 0; i < 9; i++) {
			unlock("nope");
		}
		assertFalse(profile.isLocked());
		unlock("nope");
		assertTrue(profile.isLocked());
		assertEquals(View.VISIBLE, lock.findViewById(R.id.error_message_container).getVisibility());

		// Once locked, the correct password costs exactly one more GetInbox request before the
		// screen finishes with 12 and the stored profile reads as unlocked again.
		int inboxCalls = server.getReceived("GetInbox").size();
		unlock("secret1");
		AppTestSupport.waitFor(lock::isFinishing, 20000);
		assertEquals(inboxCalls + 1, server.getReceived("GetInbox").size());
		assertEquals(12, shadowOf(lock).getResultCode());
		assertFalse(ProfileManager.getInstance().getProfileById("p1").isLocked());
	}

	@Test
	public void changeUserSyncsThenRemovesTheProfile() {
		// After confirmation, change user syncs (at least one new GetInbox), finishes with 14 and
		// leaves no profiles; 14 handed back keeps the main activity running.
		int inboxCalls = server.getReceived("GetInbox").size();
		lock.findViewById(R.id.buttonChangeUser).performClick();
		AppTestSupport.idle();
		confirm("CONFIRM CHANGE USER");
		AppTestSupport.waitFor(lock::isFinishing, 60000);
		assertTrue(server.getReceived("GetInbox").size() > inboxCalls);
		assertEquals(14, shadowOf(lock).getResultCode());
		assertEquals(0, ProfileManager.getInstance().getProfileCount());
		shadowOf(main).receiveResult(started.intent, 14, null);
		assertFalse(main.isFinishing());
	}

	@Test
	public void syncAuthErrorOnChangeUserIsShownThereAndConfirmedChangesAnyway() {
		// A local password that no longer matches the server's makes the sync fail; a second
		// dialog reports it, and confirming that still removes the profile with 14.
		ProfileManager.getInstance().getProfileById("p1").setPassword("changed-on-server");
		lock.findViewById(R.id.buttonChangeUser).performClick();
		AppTestSupport.idle();
		confirm("CONFIRM CHANGE USER");
		confirm("CONFIRM_AUTH_ERROR_CHANGE_USER");
		AppTestSupport.waitFor(lock::isFinishing, 20000);
		assertEquals(14, shadowOf(lock).getResultCode());
		assertEquals(0, ProfileManager.getInstance().getProfileCount());
	}

	@Test
	public void stopTrackingFromTheLockScreenMenuClosesTheApp() {
		// The item sits on the lock screen's own toolbar; it sets 15, which finishes the main
		// activity when handed back.
		assertNotNull(lock.getToolbar().getMenu().findItem(R.id.menu_stop_tracking));
		lock.onOptionsItemSelected(new RoboMenuItem(R.id.menu_stop_tracking));
		assertEquals(15, shadowOf(lock).getResultCode());
		shadowOf(main).receiveResult(started.intent, 15, null);
		assertTrue(main.isFinishing());
	}
}
