/*
 * Drives the accept, submit and decline buttons on the inbox cards of a synced profile and checks
 * what the local survey server records. Each test taps a button through the inbox fragment's
 * adapter, waits for the local inbox to change, then asserts the server's stored survey fields and
 * received requests. Setting SyncManager's running flag or active survey key directly makes the
 * app's in-sync checks fire without a real sync.
 */
package com.cylara.mobiaudit.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.sync.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Accept, decline (with its reason) and submit a survey from the inbox cards. */
@RunWith(RobolectricTestRunner.class)
public class InboxActionsJobTest {

	private SurveyServer server;
	private MobiAudit activity;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = AppTestSupport.startServer();
		AppTestSupport.storeProfile("alice", "secret1", "p1");
		activity = AppTestSupport.launchSynced(server).get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static Survey survey(String id) {
		Inbox inbox = InboxManager.getInstance().getInbox("p1");
		// Null when the profile has no inbox or the survey has left it, which is how the tests see
		// a submit or decline finish.
		return inbox == null ? null : inbox.getSurveyById(id);
	}

	/** Taps a button on the survey's inbox card. */
	private void tap(String surveyId, int buttonId) {
		SurveyInboxFragment inbox = (SurveyInboxFragment) AppTestSupport.content(activity);
		ListAdapter adapter = inbox.getListAdapter();
		// Waits until the adapter's row count matches the inbox's survey count, so an earlier
		// action's removal shows before the search.
		AppTestSupport.waitFor(() -> adapter.getCount() == InboxManager.getInstance().getInbox("p1").getSurveys().size(), 10000);
		for (int i = 0; i < adapter.getCount(); i++) {
			if (surveyId.equals(((Survey) adapter.getItem(i)).getId())) {
				// Builds a fresh row view for the matching position and clicks the button inside
				// it.
				adapter.getView(i, null, inbox.getListView()).findViewById(buttonId).performClick();
				AppTestSupport.idle();
				return;
			}
		}
		// No shown card has this id.
		throw new AssertionError("no card for " + surveyId);
	}

	private AlertDialog dialog(String tag) {
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return (AlertDialog) f.getDialog();
	}

	private String message(String tag) {
		// Reads the dialog's standard message TextView.
		return ((TextView) dialog(tag).findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Depth-first search of the view tree returning the first EditText, or null; a view that is
	 * not a ViewGroup ends the loop at once.
	 */
	private static EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void acceptSubmitAndDeclineReachTheServer() {
		// Accepting sets acceptanceRequired to "0" both locally and on the server.
		tap("1001", R.id.surveyAccept);
		AppTestSupport.waitFor(() -> "0".equals(survey("1001").acceptanceRequired), 10000);
		assertEquals("0", server.getSurvey("1001").get("AcceptanceRequired"));

		// Submitting removes the survey from the inbox, sends one SurveySendCompleted, marks it
		// submitted on the server and raises the rate-us submit count to 1.
		tap("1002", R.id.surveySubmit);
		AppTestSupport.waitFor(() -> survey("1002") == null, 10000);
		assertEquals(1, server.getReceived("SurveySendCompleted").size());
		assertNotNull(server.getSurvey("1002").get("_submitted"));
		assertEquals(1, activity.getSharedPreferences("rate_us", Context.MODE_PRIVATE).getInt("SUCCESSFUL_SUBMIT_COUNT", 0));

		// The typed reason reaches the server as the decline reason and the survey leaves the
		// inbox.
		tap("1001", R.id.declineButton);
		AlertDialog reason = dialog("DECLINE_REASON");
		editText(reason.getWindow().getDecorView()).setText("Shop closed");
		reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> survey("1001") == null, 10000);
		assertEquals("Shop closed", server.getSurvey("1001").get("_declineReason"));
	}

	@Test
	public void declineIsRefusedForANonDeclinableSurveyAndDuringSync() {
		// Survey 1002 can't be declined; the refusal message names the profile's user.
		tap("1002", R.id.declineButton);
		assertTrue(message("notDecline").contains("alice"));
		// The flag is true only around the tap, so code after it sees no sync; the tap must still
		// show message_error_syncing and send no SurveyDecline.
		SyncManager.getInstance().running = true;
		tap("1001", R.id.declineButton);
		SyncManager.getInstance().running = false;
		assertNotNull(dialog("message_error_syncing"));
		assertEquals(0, server.getReceived("SurveyDecline").size());
	}

	@Test
	public void theSurveyBeingSyncedIsNotSubmitted() {
		// Marking 1002 as the survey being synced makes submit show message_error, send nothing
		// and keep the survey.
		SyncManager.getInstance().activeSurveyKey = survey("1002").getKey();
		tap("1002", R.id.surveySubmit);
		AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("message_error") != null, 10000);
		assertEquals(0, server.getReceived("SurveySendCompleted").size());
		assertNotNull(survey("1002"));
	}
}
