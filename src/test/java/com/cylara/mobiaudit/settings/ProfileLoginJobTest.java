/*
 * Drives the add-profile screen that a fresh install opens on. setUp resets the app, starts the
 * local server and grants the required permissions before launch, so no permission dialog covers
 * the form. submit fills the form and taps save through the activity, first dismissing dialogs
 * left by an earlier submit so that the next message read is a new one. dialogMessage reads the
 * message of a dialog found by fragment tag and gives null until that dialog exists, which lets
 * waitFor poll for answers coming back from the server.
 */
package com.cylara.mobiaudit.settings;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppSettings;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.activities.SurveyInboxFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add a server profile and log in from the app's start (fresh install: add-profile screen). */
@RunWith(RobolectricTestRunner.class)
public class ProfileLoginJobTest {

	private SurveyServer server;
	private MobiAudit activity;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = AppTestSupport.startServer();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppSettings.requiredPermissions);
		activity = AppTestSupport.launch().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void goodLoginStoresTheProfileAndShowsItsInbox() {
		// the first profile's screen offers the tour
		View tour = AppTestSupport.content(activity).getView().findViewById(R.id.tour_mode_message);
		assertEquals(View.VISIBLE, tour.getVisibility());
		// A null url leaves the URL field untouched; the address stored in the profile is then
		// checked against the portal address.
		submit("alice", "secret1", null);
		AppTestSupport.waitFor(() -> ProfileManager.getInstance().getProfileCount() == 1, 10000);
		Profile profile = ProfileManager.getInstance().getProfileAt(0);
		assertEquals("https://audit-portal.example", profile.getUrl());
		// The inbox fills in only after the login's sync, so the test waits up to 20 s for a
		// non-empty survey list.
		AppTestSupport.waitFor(() -> InboxManager.getInstance().getInbox(profile.getId()) != null
				&& !InboxManager.getInstance().getInbox(profile.getId()).getSurveys().isEmpty(), 20000);
		assertTrue(AppTestSupport.content(activity) instanceof SurveyInboxFragment);
		// The check accepts two or more GetInbox calls, so a count above two still passes.
		assertTrue(server.getReceived("GetInbox").size() >= 2);
	}

	@Test
	public void badInputShowsTheCodesMessages() {
		// Empty fields and a malformed URL are rejected on the device under the tag dialog with no
		// wait, while the server's answers arrive later under message_error.
		submit("alice", "", null);
		assertEquals("Please fill in all fields.", dialogMessage("dialog"));

		submit("alice", "secret1", "https://bad url");
		assertEquals("The server URL is not valid.", dialogMessage("dialog"));

		submit("alice", "wrong", "https://audit-portal.example");
		AppTestSupport.waitFor(() -> dialogMessage("message_error") != null, 10000);
		assertEquals("Wrong user name or password.", dialogMessage("message_error"));

		// This account's password is right, but the server reports it blocked; neither failed
		// login leaves a profile stored.
		submit("bob", "secret2", null);
		AppTestSupport.waitFor(() -> "This account is blocked. Please contact your company."
				.equals(dialogMessage("message_error")), 10000);
		assertEquals(0, ProfileManager.getInstance().getProfileCount());
	}

	/** Types the form as a user would and taps the save item of the add-profile screen. */
	private void submit(String username, String password, String url) {
		// Both dialog tags are cleared first, or dialogMessage could still find the previous
		// message.
		dismiss("dialog");
		dismiss("message_error");
		View view = AppTestSupport.content(activity).getView();
		((EditText) view.findViewById(R.id.profileAddUsername)).setText(username);
		((EditText) view.findViewById(R.id.profileAddPassword)).setText(password);
		if (url != null) {
			((EditText) view.findViewById(R.id.profileURL)).setText(url);
		}
		// Feature id 0 with a fake save item goes through the activity's menu dispatch as a real
		// tap would.
		activity.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_save));
		AppTestSupport.idle();
	}

	private void dismiss(String tag) {
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (dialog != null) {
			dialog.dismiss();
			// Executing the pending transaction makes the removal immediate, so findFragmentByTag
			// no longer finds the dialog.
			activity.getSupportFragmentManager().executePendingTransactions();
		}
	}

	private String dialogMessage(String tag) {
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment found before its Dialog is created counts as no message yet.
		if (dialog == null || dialog.getDialog() == null) {
			return null;
		}
		return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
	}
}
