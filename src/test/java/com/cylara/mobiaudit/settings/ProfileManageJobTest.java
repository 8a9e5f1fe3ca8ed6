/*
 * Works the profiles screen of a running app. setUp stores profile p1, launches the main screen,
 * waits up to 30 s for its start-up sync and opens the profiles list. The tests move between
 * screens through the activity's menu via select and openProfile, read the shown fragment with
 * AppTestSupport.content, and find the delete confirmation by the tag confirmDialog.
 * askToDeleteASecondProfile adds p2 so that the delete leaves one profile behind. Results are
 * checked in ProfileManager, in the requests the local server recorded, and in the profile's
 * folder on disk.
 */
package com.cylara.mobiaudit.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.files.AppFiles;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.sync.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** List, activate/deactivate, edit and delete profiles from the profiles screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileManageJobTest {

	private SurveyServer server;
	/**
	 * Kept so a test can recreate the activity, after which the activity field must be reassigned
	 * from it.
	 */
	private ActivityController<MobiAudit> controller;
	private MobiAudit activity;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = AppTestSupport.startServer();
		AppTestSupport.storeProfile("alice", "secret1", "p1");
		controller = AppTestSupport.launch();
		activity = controller.get();
		AppTestSupport.waitFor(() -> !SyncManager.getInstance().running, 30000);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_profiles));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void toggleEditAndDeleteAProfile() {
		ProfileListFragment list = (ProfileListFragment) AppTestSupport.content(activity);
		ListView listView = list.getListView();
		// The row is built straight from the adapter. Switching it off acts as the user's change
		// and should deactivate p1 at once and show a toast.
		View row = list.getListAdapter().getView(0, null, listView);
		((SwitchCompat) row.findViewById(R.id.status_switch)).setChecked(false);
		assertFalse(ProfileManager.getInstance().getProfileById("p1").getActive());
		assertEquals("Profile deactivated", ShadowToast.getTextOfLatestToast());

		// Clicking row 0 is expected to open the edit screen for p1.
		listView.performItemClick(row, 0, 0);
		EditProfileFragment edit = (EditProfileFragment) AppTestSupport.content(activity);
		((EditText) edit.getView().findViewById(R.id.profileEditUsername)).setText("alice2");
		select(R.id.menu_save);
		assertTrue(AppTestSupport.content(activity) instanceof ProfileListFragment);
		assertEquals("alice2", ProfileManager.getInstance().getProfileById("p1").getUsername());
		// Saving the new username leaves the inactive state set from the list as it was.
		assertFalse(ProfileManager.getInstance().getProfileById("p1").getActive());

		// A marker file gives the p1 folder something on disk before the delete, so its removal
		// can be observed afterwards.
		String marker = BaseApplication.getPathSeparator() + "p1/marker.txt";
		AppFiles.ensureParentDirectory(marker);
		AppFiles.writeFile(marker, "x", false);
		activity.openProfile("p1");
		select(R.id.menu_delete);
		DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmDialog");
		Dialog dialog = confirm.getDialog();
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertNull(ProfileManager.getInstance().getProfileById("p1"));
		// With its only profile gone, the app falls back to the add-profile screen.
		assertTrue(AppTestSupport.content(activity) instanceof AddProfileFragment);
		// The unregister request and the folder removal come after the confirm returns, so both
		// are polled for up to 10 s.
		AppTestSupport.waitFor(() -> !server.getReceived("UnregisterNotification").isEmpty()
				&& !AppFiles.fileExists(BaseApplication.getPathSeparator() + "p1"), 10000);
		// The unregister request carries the edited username, showing the edit was saved before
		// the delete.
		assertEquals("alice2", server.getReceived("UnregisterNotification").get(0).get("username"));
	}

	@Test
	public void deletingOneOfTwoProfilesShowsTheListAgain() {
		askToDeleteASecondProfile();
		DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmDialog");
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertNull(ProfileManager.getInstance().getProfileById("p2"));
		// With p1 still stored, the list is shown again rather than the add-profile screen.
		assertTrue(AppTestSupport.content(activity) instanceof ProfileListFragment);
	}

	/** The delete confirmation still deletes when the screen was rotated while it was open. */
	@Test
	public void deleteConfirmedAfterARotationDeletesTheProfile() {
		askToDeleteASecondProfile();
		// recreate() yields a new activity instance; the old reference would point at a destroyed
		// screen.
		activity = controller.recreate().get();
		// The recreated main screen syncs again; it ends here, not in the next test.
		AppTestSupport.waitFor(() -> !SyncManager.getInstance().running, 30000);
		// The confirmation is looked up on the new activity's fragment manager, where the restored
		// dialog must still delete p2.
		DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmDialog");
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertNull(ProfileManager.getInstance().getProfileById("p2"));
	}

	@Test
	public void editRefusesEmptyFieldsAndTheTour() {
		activity.openProfile("p1");
		EditProfileFragment edit = (EditProfileFragment) AppTestSupport.content(activity);
		((EditText) edit.getView().findViewById(R.id.profileEditPassword)).setText("");
		// An empty password is not saved: p1 keeps secret1, and an error dialog appears under the
		// tag dialog.
		select(R.id.menu_save);
		assertEquals("secret1", ProfileManager.getInstance().getProfileById("p1").getPassword());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);

		// With the tour flag set, Delete is expected to show no confirmation and leave p1 in
		// place.
		BaseApplication.setTourShown(true);
		select(R.id.menu_delete);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("confirmDialog"));
		assertTrue(ProfileManager.getInstance().getProfileById("p1") != null);
	}

	/** Stores a second profile, p2, opens it and taps Delete. */
	private void askToDeleteASecondProfile() {
		// The second profile uses the same server as p1 and is added straight to ProfileManager,
		// with no login.
		Profile second = new Profile("dave", "secret4", "https://audit-portal.example");
		second.setId("p2");
		ProfileManager.getInstance().addProfile(second);
		activity.openProfile("p2");
		select(R.id.menu_delete);
	}

	/** Taps an item of the options menu on screen. */
	private void select(int itemId) {
		// Feature id 0 with a fake item runs the activity's menu dispatch, and idling lets the
		// fragment transaction and any posted work finish before the screen is read.
		activity.onMenuItemSelected(0, new RoboMenuItem(itemId));
		AppTestSupport.idle();
	}
}
