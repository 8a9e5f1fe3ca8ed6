/*
 * Each test starts a test server and a fresh app, stores profile p1 and, except where auto-sync is
 * off, lets the launch sync fill the inbox, then runs a further sync from the menu and checks the
 * requests the server recorded and the dialogs the activity shows. addPhoto records an unsent
 * attachment in AttachmentStore so the next sync uploads it along with the survey post. The error
 * tests cover a stopped server, an attachment the server rejects and a wrong password, and check
 * the error text and whether the More button appears.
 */
package com.cylara.mobiaudit.sync;

import android.preference.PreferenceManager;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.ShowTextActivity;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.files.FileStorage;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.StorageFiles;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.SurveyServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sync fetches inbox, protos, surveys, attachments, datasets and quotas, and posts saved surveys with their new attachments. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {

	private SurveyServer server;
	private MobiAudit activity;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = AppTestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void launchSynced(String password) throws Exception {
		AppTestSupport.storeProfile("alice", password, "p1");
		// The password is a parameter so one test can launch with a wrong one.
		activity = AppTestSupport.launchSynced(server).get();
	}

	/** Sync from the menu, as the user starts it; the sync dialog shows while it runs. */
	private void syncFromMenu() {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sync));
		// Commits the pending fragment transaction so the SyncDialog can be found right after the
		// menu call.
		activity.getSupportFragmentManager().executePendingTransactions();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SyncDialog") instanceof SyncDialog);
		AppTestSupport.waitFor(() -> !SyncManager.getInstance().running, 60000);
		// After the sync ends, the dialog must go away within 5 seconds.
		AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SyncDialog") == null, 5000);
	}

	@Test
	public void syncDownloadsTheInboxAndPostsSavedWork() throws Exception {
		launchSynced("secret1");
		Inbox inbox = InboxManager.getInstance().getInbox("p1");
		// The launch sync gives three surveys, two protos, one image fetch, one resource, and
		// quota and dataset requests.
		assertEquals(3, inbox.getSurveys().size());
		assertEquals(2, inbox.getProtoIds().size());
		assertEquals(1, server.getReceived("Proxy-getimage").size());
		assertFalse(server.getReceived("GetQuotas").isEmpty());
		assertFalse(server.getReceived("getDataSet").isEmpty());
		assertEquals(1, server.getReceived("resource").size());

		Survey kiosk = inbox.getSurveyById("1002");
		StorageFiles.deleteViewState("p1", "1002"); // the page overwrites its view state
		// The state is written in the profile's file format so the sync can read it back.
		StorageFiles.writeViewState("p1", "1002", "{\"answers\":{\"Q1\":\"yes\"}}", kiosk.getProfile().isEncrytedFileFormatV2());
		kiosk.saved = true;
		// A suspend count makes the sync send a MOBIAUDIT.SUSPEND history event, as asserted
		// below.
		kiosk.setSuspendCount(2);
		addPhoto(kiosk, "receipt.png", new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
		// Persists the saved flag and suspend count before the sync reads the inbox.
		InboxManager.getInstance().saveInbox("p1");
		syncFromMenu();

		assertEquals(1, server.getReceived("SurveyPost").size());
		assertEquals("{\"answers\":{\"Q1\":\"yes\"}}", server.getViewState("1002"));
		assertEquals("MOBIAUDIT.SUSPEND", server.getReceived("addHistoryEvent").get(0).get("eventType"));
		List<Map<String, Object>> uploaded = server.getAttachments("1002");
		assertEquals(1, uploaded.size());
		// The uploaded bytes must equal the stored ones exactly.
		assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3}, server.getAttachmentBytes(String.valueOf(uploaded.get(0).get("AttachmentID"))));
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("SyncErrors"));
	}

	/** A photo taken in the survey and not sent yet, stored as the capture helper stores it. */
	private static void addPhoto(Survey survey, String name, byte[] bytes) throws Exception {
		// The path is relative to file storage and placed under the profile and survey ids;
		// getFile(true, path) resolves it, and its folders are created before writing.
		String path = "/p1/" + survey.getId() + "/new-photo.txt";
		java.io.File file = FileStorage.getFile(true, path);
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), bytes);
		AttachmentImage img = new AttachmentImage();
		img.setOriginalName(name);
		img.setInternalFile(true);
		img.setFilename(path);
		img.setId("new-photo");
		img.setQid("Q3");
		img.setType("image");
		// Marked unsynced so the next sync uploads it.
		img.setSynced(false);
		// The survey's existing attachments are loaded first so saving keeps them alongside the
		// new one.
		HashMap<String, AttachmentImage> map = AttachmentStore.getInstance().loadAttachments("p1", survey.getId());
		map.put(img.getId(), img);
		AttachmentStore.getInstance().saveAttachments("p1", survey.getId(), map);
	}

	@Test
	public void syncErrorsShowInTheErrorDialogWithMore() throws Exception {
		launchSynced("secret1");
		// With the server stopped, the sync can't connect and must report that.
		server.stop();
		syncFromMenu();
		DialogFragment errors = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SyncErrors");
		assertNotNull(errors);
		String text = ((TextView) errors.getDialog().findViewById(R.id.error_text)).getText().toString();
		// The error text names the profile's user and carries the localized could-not-connect
		// message.
		assertTrue(text, text.contains("alice") && text.contains(LocalizationManager.getInstance().lookup("R.string.sync_unable_to_connect_to_server")));
		View more = errors.getDialog().findViewById(R.id.more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// More opens the full error text in ShowTextActivity.
		assertEquals(ShowTextActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anAttachmentTheServerRejectsIsReported() throws Exception {
		launchSynced("secret1");
		Survey kiosk = InboxManager.getInstance().getInbox("p1").getSurveyById("1002");
		kiosk.saved = true;
		// The test expects the server to reject this attachment's content.
		addPhoto(kiosk, "virus.png", "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR".getBytes("US-ASCII"));
		InboxManager.getInstance().saveInbox("p1");
		syncFromMenu();
		DialogFragment errors = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SyncErrors");
		String text = ((TextView) errors.getDialog().findViewById(R.id.error_text)).getText().toString();
		assertTrue(text, text.contains("was rejected by the server"));
		// When an attachment is rejected, the survey itself is not posted.
		assertEquals(0, server.getReceived("SurveyPost").size());
	}

	@Test
	public void aWrongPasswordShowsNoMore() throws Exception {
		launchSynced("wrong");
		// The launch sync fails on the wrong password; this waits up to 5 seconds for its error
		// dialog.
		AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SyncErrors") != null, 5000);
		DialogFragment errors = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SyncErrors");
		// For a wrong password the dialog hides More.
		assertEquals(View.GONE, errors.getDialog().findViewById(R.id.more).getVisibility());
	}

	@Test
	public void withAutoSyncOffTheStartDoesNotSyncButTheMenuDoes() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_auto_sync", "off").commit();
		AppTestSupport.storeProfile("alice", "secret1", "p1");
		activity = AppTestSupport.launch().get();
		// The inbox must finish loading and the looper run idle, so any sync the start would begin
		// has had its chance.
		AppTestSupport.waitFor(() -> !InboxManager.getInstance().loading, 10000);
		AppTestSupport.idle();
		assertTrue(server.getReceived("GetInbox").isEmpty());
		syncFromMenu();
		// The menu sync still runs with auto-sync off and fetches the inbox exactly once.
		assertEquals(1, server.getReceived("GetInbox").size());
	}
}
