/*
 * Runs the app under Robolectric against a local SurveyServer. setUp completes one sync. It then
 * stores a local view state for survey 1002 of profile p1, marks the survey saved and gives the
 * server a newer versionid and lastSaved, so the next sync finds both copies changed. One test
 * relaunches, picks the local version in the conflict dialog and confirms it. The other starts a
 * sync from the menu and expects it to finish without asking.
 */
package com.cylara.mobiaudit.sync;

import android.view.View;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.StorageFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A survey changed on both sides asks which version wins, and the sync acts on the answer. */
@RunWith(RobolectricTestRunner.class)
public class VersionConflictJobTest {

	/**
	 * Compared verbatim with what the server holds after the local version is posted.
	 */
	private static final String LOCAL = "{\"answers\":{\"Q1\":\"local\"}}";

	private SurveyServer server;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = AppTestSupport.startServer();
		AppTestSupport.storeProfile("alice", "secret1", "p1");
		AppTestSupport.launchSynced(server);
		// saved here, and changed on the server since the last sync
		Survey kiosk = InboxManager.getInstance().getInbox("p1").getSurveyById("1002");
		StorageFiles.deleteViewState("p1", "1002"); // the page overwrites its view state
		// Written in the file format that the profile's flag selects, so the relaunched app reads
		// it as it would its own.
		StorageFiles.writeViewState("p1", "1002", LOCAL, kiosk.getProfile().isEncrytedFileFormatV2());
		kiosk.saved = true;
		// Persisting the inbox keeps the saved flag across the resetApp and relaunch in the first
		// test.
		InboxManager.getInstance().saveInbox("p1");
		server.setSurveyField("1002", "versionid", "9");
		server.setSurveyField("1002", "lastSaved", "2026-12-10T08:00:00");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void keepingTheLocalVersionPostsIt() throws Exception {
		AppTestSupport.resetApp(); // the app starts again and syncs
		MobiAudit activity = AppTestSupport.launch().get();
		FragmentManager fm = activity.getSupportFragmentManager();
		// The dialog only appears once the background sync reaches 1002, so this polls for up to
		// 30 seconds.
		AppTestSupport.waitFor(() -> fm.findFragmentByTag("VersionConflictDialog") != null, 30000);
		View conflict = ((DialogFragment) fm.findFragmentByTag("VersionConflictDialog")).getDialog().getWindow().getDecorView();
		((RadioButton) conflict.findViewById(R.id.buttonLocal)).setChecked(true);
		conflict.findViewById(R.id.buttonOk).performClick();
		// Runs the transaction the OK click queued, so the confirm dialog is attached before its
		// lookup by tag.
		fm.executePendingTransactions();
		View confirm = ((DialogFragment) fm.findFragmentByTag("TAG_CONFIRM_VERSION_CONFLICT")).getView();
		confirm.findViewById(R.id.checkBox).performClick();
		confirm.findViewById(R.id.buttonOk).performClick();

		AppTestSupport.waitFor(() -> !SyncManager.getInstance().running, 30000);
		assertEquals(1, server.getReceived("SurveyPost").size());
		assertEquals("1", server.getReceived("SurveyPost").get(0).get("useClient"));
		assertEquals(LOCAL, server.getViewState("1002"));
	}

	@Test
	public void aSyncStartedFromTheMenuSkipsTheConflictWithoutWaiting() {
		MobiAudit activity = (MobiAudit) SyncManager.getInstance().getActivity();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sync));
		AppTestSupport.waitFor(() -> !SyncManager.getInstance().running, 30000);
		// A menu sync records the skip and posts nothing, which leaves 1002 unresolved.
		assertTrue(SyncManager.getInstance().conflictSkipped);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("VersionConflictDialog"));
		assertEquals(0, server.getReceived("SurveyPost").size());
	}
}
