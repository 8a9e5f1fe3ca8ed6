package com.cylara.mobiaudit.notices;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.ConfirmDialogFragment;
import com.cylara.mobiaudit.common.MessageDialogFragment;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.sync.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.server.SurveyServer;

import static org.junit.Assert.assertTrue;

/** The server's answers at sync show block notices, the version check, onboarding and the clock-skew alert. */
@RunWith(RobolectricTestRunner.class)
public class ServerNoticesJobTest {

	private SurveyServer server;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = AppTestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the app with the user's stored profile and returns the texts of the dialogs its first sync showed. */
	private List<String> noticesAfterSync(String user, String password) throws Exception {
		AppTestSupport.storeProfile(user, password, "p1");
		return noticesAfterSync("GetInbox");
	}

	private List<String> noticesAfterSync(String call) {
		return notices(AppTestSupport.launch().get(), call);
	}

	/** The texts of the dialogs on screen once the server has had the call and the sync has ended. */
	private List<String> notices(MobiAudit activity, String call) {
		AppTestSupport.waitFor(() -> !server.getReceived(call).isEmpty() && !SyncManager.getInstance().running, 60000);
		activity.getSupportFragmentManager().executePendingTransactions();
		List<String> texts = new ArrayList<>();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof MessageDialogFragment) {
				texts.add(((TextView) ((DialogFragment) f).getDialog().findViewById(android.R.id.message)).getText().toString());
			} else if (f instanceof ConfirmDialogFragment) {
				texts.add(f.getTag() + ": " + ((TextView) f.getView().findViewById(R.id.message)).getText());
			}
		}
		return texts;
	}

	@Test
	public void blockVersionCheckAndClockSkewAreShown() throws Exception {
		Path work = server.getWorkDir();
		Files.writeString(work.resolve("settings.json"),
				"{\"minVersionInt\": 0, \"warnVersionInt\": 999999999, \"versionCheckMessage\": \"Please update.\", \"clockOffsetMinutes\": 30}");
		// dave's inbox language is English here, so the texts below are looked up in one language
		Files.writeString(work.resolve("users.json"), Files.readString(work.resolve("users.json")).replace("\"language\": \"fr\"", "\"language\": \"en\""));

		String texts = noticesAfterSync("dave", "secret4").toString();
		assertTrue(texts, texts.contains("DIALOG_BLOCK_MESSAGE: Dear dave, "));
		assertTrue(texts, texts.contains("Please update."));
		assertTrue(texts, texts.contains(LocalizationManager.getInstance().lookup("ma_message_inaccurate_date")));
	}

	@Test
	public void aPendingOnboardingStepIsShown() throws Exception {
		// the job-board account logs in from the job board of a stored profile
		AppTestSupport.storeProfile("alice", "secret1", "p1");
		MobiAudit activity = AppTestSupport.launchSynced(server).get();
		AppTestSupport.logInToJobBoard(activity, "jobs", "secret5");

		String texts = notices(activity, "Onboarding").toString();
		assertTrue(texts, texts.contains(LocalizationManager.getInstance().lookup("ma_message_onboarding_onboarding")));
	}

	@Test
	public void noNoticeWhenTheServerHasNone() throws Exception {
		assertTrue(noticesAfterSync("alice", "secret1").isEmpty());
	}
}
