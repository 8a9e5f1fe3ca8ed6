/*
 * Drives the survey flow end to end under Robolectric: setUp launches the main activity synced
 * against a test server, and each test opens a survey from its inbox card through the start
 * dialog, then calls the page's JavaScript bridges directly, as the loaded page would. The helpers
 * depend on open having run first, because open builds the SurveyActivity from the intent the main
 * activity recorded and fetches the "MobiAudit" bridge into js; answer, readChunked, finishPage
 * and lastScript all use that state. While a survey is up, open pauses and stops the main
 * controller, and returnToMain restarts it, as Android does between the two screens. Assertions
 * then check the inbox, stored files, result codes and what the server received after a menu sync.
 */
package com.cylara.mobiaudit.survey;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.activities.SurveyInboxFragment;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.files.AppFiles;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.StorageFiles;
import com.cylara.mobiaudit.sync.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.function.Supplier;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A survey opened from the inbox, answered and ended through its page's bridge calls. */
@RunWith(RobolectricTestRunner.class)
public class SurveyJobTest {

	/**
	 * Resource id held by the synced inbox; getResource and dbLoadCSV read it, and the inbox's
	 * Resource for it names the file the CSV test overwrites.
	 */
	private static final String BRIEFING = "9A8B7C6D-5E4F-4A3B-8C2D-1E0F9A8B7C6D";
	/**
	 * Dataset id that rawDatasetInsert and rawDatasetSelect write and read, and whose rows a later
	 * sync must send to the server.
	 */
	private static final String STORES = "6C1E0F3A-2B44-4C2D-9E51-0A1B2C3D4E5F";

	private SurveyServer server;
	private ActivityController<MobiAudit> mainController;
	private MobiAudit main;
	/**
	 * Kept from open so returnToMain can deliver the survey's result against the same intent.
	 */
	private ShadowActivity.IntentForResult started;
	private ActivityController<SurveyActivity> controller;
	private SurveyActivity survey;
	/**
	 * Stays null until open runs, so every helper that uses it needs a prior open.
	 */
	private MobiAuditJSStuff js;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = AppTestSupport.startServer();
		// With acceptance not required, the start button of survey 1001 leads straight into the
		// survey, which open relies on.
		server.setSurveyField("1001", "AcceptanceRequired", "0");
		// A start time in the future makes the dialog for survey 1003 disable its start button and
		// show the future-date dialog, as the first test asserts.
		server.setSurveyField("1003", "startUtc", "2030-06-01T08:00:00.000");
		AppTestSupport.storeProfile("alice", "secret1", "p1");
		// The controller is kept, not just the activity, so open and returnToMain can pause, stop,
		// restart and resume the main screen.
		mainController = AppTestSupport.launchSynced(server);
		main = mainController.get();
	}

	@After
	public void tearDown() {
		// Waits up to 60 seconds for any sync a test started to end before the server stops under
		// it.
		AppTestSupport.waitFor(() -> !SyncManager.getInstance().running, 60000);
		server.stop();
	}

	private void clickCard(String surveyId, int buttonId) {
		ListView list = ((SurveyInboxFragment) AppTestSupport.content(main)).getListView();
		// The card may not be in the list yet, so this waits up to 10 seconds for its index to
		// become non-negative.
		AppTestSupport.waitFor(() -> AppTestSupport.card(list, surveyId) >= 0, 10000);
		// Passing a null convertView makes the adapter build a fresh row for that position; the
		// click goes to that row's button.
		list.getAdapter().getView(AppTestSupport.card(list, surveyId), null, list).findViewById(buttonId).performClick();
		// Runs the pending main-looper work so any dialog the click shows is attached before the
		// caller looks it up by tag.
		AppTestSupport.idle();
	}

	private DialogFragment dialog(String tag) {
		// findFragmentByTag gives null when no fragment has the tag, so a caller chaining
		// getDialog fails with a NullPointerException.
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Opens the survey from its card through StartSurveyDialog and starts its activity with the page's bridges. */
	private void open(String surveyId, boolean practice) {
		clickCard(surveyId, R.id.surveyOpen);
		// The start dialog's buttons are reached through its window's decor view.
		View startDialog = dialog("START_SURVEY").getDialog().getWindow().getDecorView();
		startDialog.findViewById(practice ? R.id.buttonPractice : R.id.buttonStart).performClick();
		AppTestSupport.idle();
		// Practice mode adds a confirmation dialog, which is accepted through its positive button.
		if (practice) {
			((AlertDialog) dialog("CONFIRM_PRACTICE").getDialog())
					.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppTestSupport.idle();
		}
		// Robolectric only records the for-result start; its intent is replayed below to build the
		// survey screen by hand.
		started = shadowOf(main).getNextStartedActivityForResult();
		// The main screen is paused and stopped before the survey screen comes up, as it would be
		// once covered.
		mainController.pause().stop();
		// setup runs the activity through create, start and resume.
		controller = Robolectric.buildActivity(SurveyActivity.class, started.intent).setup();
		AppTestSupport.idle();
		survey = controller.get();
		// Every later js call goes through this bridge object, the one registered on the WebView
		// under "MobiAudit".
		js = (MobiAuditJSStuff) shadowOf(survey.webView).getJavascriptInterface("MobiAudit");
	}

	/** Reads a file the bridge hands out in chunks, as the page's readChunked does. */
	private String readChunked(Supplier<String> chunk) {
		// The first chunk is read unconditionally and more are appended while the bridge reports
		// more in its stream; an empty file therefore yields just that first chunk, which the CSV
		// test expects to be "".
		String all = chunk.get();
		while (js.getXMLHasMoreInStream()) {
			all += chunk.get();
		}
		return all;
	}

	/** The page's survey.write + saveSurvey(closing): answers, work and saved flags, inbox. */
	private void answer(String data) {
		// The second bridge, "MobiAuditSurvey", is the inbox's Survey record, whose flags the
		// inbox and sync read.
		Survey bridge = (Survey) shadowOf(survey.webView).getJavascriptInterface("MobiAuditSurvey");
		js.setSurveyXML(data);
		// The same answer string goes to both bridges; getParsedXML on the inbox survey is what
		// the discard test later checks is cleared.
		bridge.setParsedXML(data);
		bridge.setSkipped("");
		// Work "1" with saved true marks the survey as done, which the later sync needs in order
		// to post it.
		bridge.setWork("1");
		bridge.setSaved(true);
		// Persists the inbox so the flags set above outlast the survey screen.
		js.saveInbox();
	}

	/** The page's MobiAudit.finish(), then back in the main activity. */
	private void finishPage() {
		js.finish();
		// Lets the finish request run so isFinishing holds in returnToMain.
		AppTestSupport.idle();
		returnToMain();
	}

	/** Hands the survey's result back to the main activity, as Android does when it ends. */
	private void returnToMain() {
		// A result is only handed back after the survey really finished; otherwise the test fails
		// here.
		assertTrue(survey.isFinishing());
		ShadowActivity shadow = shadowOf(survey);
		// Robolectric doesn't route results between screens, so the survey's result code and
		// intent are delivered to the main screen by hand.
		shadowOf(main).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
		// Undoes open's pause and stop, so the main screen can react to the result and show any
		// dialog it triggers.
		mainController.restart().resume();
		AppTestSupport.idle();
	}

	private String lastScript() {
		// Native callbacks reach the page as evaluated scripts, so tests assert on the last script
		// the WebView ran.
		return shadowOf(survey.webView).getLastEvaluatedJavascript();
	}

	private Survey inboxSurvey(String id) {
		// Looks the survey up in profile p1's inbox; the practice test expects null here for an id
		// the inbox doesn't hold.
		return InboxManager.getInstance().getInbox("p1").getSurveyById(id);
	}

	@Test
	public void openAnswerAndSyncSurvey() {
		// Survey 1003 has a future start from setUp, so this dialog must refuse to start it.
		clickCard("1003", R.id.surveyCreateNew);
		View templateDialog = dialog("START_SURVEY").getDialog().getWindow().getDecorView();
		assertFalse(templateDialog.findViewById(R.id.buttonStart).isEnabled());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("SURVEY_START_DATE_FUTURE"));
		// The dialog is dismissed so open's lookup of START_SURVEY finds the dialog for survey
		// 1001.
		dialog("START_SURVEY").dismiss();

		open("1001", false);
		// This survey loads the default page; survey 1002 in the next test loads OSMinit.html
		// instead.
		assertEquals("file:///android_asset/www/index.html", shadowOf(survey.webView).getLastLoadedUrl());
		// The proto must come back whole through the chunked stream, including the Q1 question
		// element.
		assertTrue(readChunked(js::getProtoXML).contains("<q id=\"Q1\""));
		readChunked(js::getSurveyXML);
		answer("&Q1=yes");
		finishPage();
		// After finish the answers are stored under profile p1 and survey 1001, exactly as
		// written.
		assertEquals("&Q1=yes", StorageFiles.readSurvey("p1", "1001"));

		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sync));
		// The menu sync must post the stored answers; this waits up to 60 seconds for the server
		// to hold them.
		AppTestSupport.waitFor(() -> server.getSurveyData("1001").contains("Q1=yes"), 60000);
	}

	@Test
	public void generationThreeViewStateReachesServer() {
		open("1002", false);
		assertEquals("file:///android_asset/www/OSM/OSMinit.html", shadowOf(survey.webView).getLastLoadedUrl());
		// appendViewState adds to the state, so the value 4 becomes readable through getViewState.
		js.appendViewState("\n{\"answers\":{\"q1\":\"4\"}}");
		assertTrue(js.getViewState().contains("\"q1\":\"4\""));
		// overwriteViewState replaces the state, and the sync below must deliver the value 5.
		js.overwriteViewState("{\"answers\":{\"q1\":\"5\"}}");
		Survey bridge = (Survey) shadowOf(survey.webView).getJavascriptInterface("MobiAuditSurvey");
		bridge.setWork("1");
		bridge.setSaved(true);
		js.saveInbox();
		finishPage();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sync));
		AppTestSupport.waitFor(() -> String.valueOf(server.getViewState("1002")).contains("\"q1\":\"5\""), 60000);
	}

	@Test
	public void declineShowsReasonDialogOnReturn() {
		open("1001", false);
		js.decline();
		finishPage();
		// The declined survey's screen ends with result code 3452, which makes the main screen ask
		// for a reason.
		assertEquals(3452, shadowOf(survey).getResultCode());
		AlertDialog reason = (AlertDialog) dialog("DECLINE_REASON").getDialog();
		((EditText) reason.getCurrentFocus()).setText("Shop closed");
		reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits up to 20 seconds for the decline request, then checks the typed reason reached the
		// server under _declineReason.
		AppTestSupport.waitFor(() -> !server.getReceived("SurveyDecline").isEmpty(), 20000);
		assertEquals("Shop closed", server.getSurvey("1001").get("_declineReason"));
	}

	@Test
	public void discardAndScreenOutDropTheAnswers() {
		open("1001", false);
		answer("&Q1=yes");
		// Discarding after answering clears the parsed answers and records one discard.
		js.discard();
		finishPage();
		assertEquals("", inboxSurvey("1001").getParsedXML());
		assertEquals(1, inboxSurvey("1001").getDiscards().size());

		open("1001", false);
		js.screenOut();
		// This ends without returnToMain; the counts below still come from the inbox directly.
		js.finish();
		AppTestSupport.idle();
		assertEquals(1, inboxSurvey("1001").getScreenOuts().size());
		// The screen-out adds a screen-out entry and leaves the discard count at 1, so the two are
		// counted apart.
		assertEquals(1, inboxSurvey("1001").getDiscards().size());
	}

	@Test
	public void practiceEndsWith3455AndKeepsNothing() {
		open("1001", true);
		// The bridge reports practice mode as the string "true".
		assertEquals("true", js.isInPracticeMode());
		answer("&Q1=practice");
		finishPage();
		// Practice ends with result code 3455.
		assertEquals(3455, shadowOf(survey).getResultCode());
		assertNotNull(inboxSurvey("1001"));
		// The practice screen's surveyId must differ from 1001, since the same lookup can't be
		// both present and absent; that copy is not left in the inbox.
		assertNull(inboxSurvey(survey.surveyId));
	}

	@Test
	public void openNextSurveyIsStartedByMainActivity() {
		open("1001", false);
		// Asking the page to open survey 1002 ends this screen; the main screen, once it gets the
		// result, starts the next survey itself.
		js.openSurvey("p1", "1002", false);
		AppTestSupport.idle();
		returnToMain();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SurveyActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1002", next.getStringExtra("EXTRAKEY_SURVEY_ID"));
	}

	@Test
	public void nativeDialogsAndKeysReachThePage() {
		open("1001", false);
		js.showDatePicker("onToolDate(%d,%d,%d)");
		AppTestSupport.idle();
		assertNotNull(survey.getSupportFragmentManager().findFragmentByTag("datePicker"));
		survey.onDateSet(null, 2026, 11, 16);
		// The three numbers onDateSet receives fill the callback's %d slots in order, unchanged.
		assertEquals("onToolDate(2026,11,16)", lastScript());
		js.showTimePicker("onToolTime(%d,%d)");
		AppTestSupport.idle();
		survey.onCancel(null);
		// Cancelling the time picker still calls the callback, with 999999 and 0 in its two slots.
		assertEquals("onToolTime(999999,0)", lastScript());

		// The callback named in the JSON gets the pressed button's name as a quoted string.
		js.confirmThreeOptions("{\"title\":\"Choose\",\"message\":\"Pick\",\"callback\":\"onThreeOptions\"}");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppTestSupport.idle();
		assertEquals("onThreeOptions(\"neutral\")", lastScript());

		js.showLoadingDialog("Loading...");
		AppTestSupport.idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		js.hideLoadingDialog();
		AppTestSupport.idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		js.setBackButtonPressedCallback("onBackButton()");
		// With a back callback set, the key runs the callback and the screen stays open.
		survey.onBackPressed();
		assertEquals("onBackButton()", lastScript());
		assertFalse(survey.isFinishing());
		js.setOnVolumeKeyCallback("javascript:onVolumeKey()");
		// The volume callback is loaded as a URL rather than evaluated, and onKeyDown returns
		// true, consuming the key.
		assertTrue(survey.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals("javascript:onVolumeKey()", shadowOf(survey.webView).getLastLoadedUrl());
		js.setOnSwipeLeftCallback("onSwipe('left')");
		AppTestSupport.idle();
		// The swipe callback is handed to the page escaped, through a script that assigns
		// swipes.onSwipeLeft.
		assertTrue(lastScript().startsWith("swipes.onSwipeLeft=unescape("));
	}

	@Test
	public void resourcesAndDatasetsFromThePage() throws Exception {
		open("1001", false);
		assertTrue(js.getResource(BRIEFING).contains("Briefing"));
		// An unknown resource id gives an empty string rather than an error.
		assertEquals("", js.getResource("nothing"));
		js.rawDatasetInsert(1, STORES, "[{\"StoreName\":\"Kiosk\",\"City\":\"Leeds\"}]");
		// Dataset calls answer asynchronously with a script whose argument list starts with the
		// request id, so each call waits for its own id.
		AppTestSupport.waitFor(() -> lastScript() != null && lastScript().contains("(1,"), 10000);
		js.rawDatasetSelect(2, STORES, "*", "");
		AppTestSupport.waitFor(() -> lastScript().contains("(2,"), 10000);
		assertTrue(lastScript(), lastScript().contains("Kiosk"));
		js.rawDatasetSelect(3, "nothing", "*", "");
		AppTestSupport.waitFor(() -> lastScript().contains("(3,"), 10000);
		// The error message reaches the page URL-encoded, so it is decoded before the check.
		assertTrue(lastScript(), URLDecoder.decode(lastScript(), "UTF-8").contains("No such resource."));
		finishPage();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sync));
		// Rows inserted from the page go to the server on the next sync.
		AppTestSupport.waitFor(() -> String.valueOf(server.getDataset(STORES)).contains("Kiosk"), 60000);
	}

	@Test
	public void csvGoesToProfileDatabaseAndEmptyProtoReadsEmpty() throws Exception {
		open("1001", false);
		Resource briefing = InboxManager.getInstance().getInbox("p1").getResource(BRIEFING);
		// Two CSV lines are written into the file the briefing resource names.
		Files.write(new File(AppFiles.getFilesDir(), briefing.getFilename()).toPath(), "Kiosk,Leeds\nShop,York\n".getBytes("UTF-8"));
		js.dbLoadCSV(BRIEFING, "", "places");
		// Query results come back as JSON rows; the two CSV lines give a count of 2.
		assertEquals("[[2]]", js.dbExec("select count(*) from places"));

		StorageFiles.writeProto("p1", "P100", "");
		// An empty stored proto reads as an empty string through the chunked stream.
		assertEquals("", readChunked(js::getProtoXML));
	}

	@Test
	public void leftSurveyStaysAliveAndIsDetectedAtNextStart() throws Exception {
		open("1001", false);
		controller.pause();
		// Pausing an open survey starts HeartBeatService, which keeps the app in the foreground.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(HeartBeatService.class.getName(), service.getComponent().getClassName());
		HeartBeatService heartBeat = Robolectric.buildService(HeartBeatService.class, service).create().get();
		Notification notification = shadowOf(heartBeat).getLastForegroundNotification();
		// Its tap brings the open survey back: the screen it starts only closes itself.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// A screen built from the notification's tap intent finishes at once, leaving the open
		// survey in front.
		assertTrue(Robolectric.buildActivity(SurveyActivity.class, tap).create().get().isFinishing());
		controller.resume();
		// Resuming the survey stops the service again.
		assertEquals(HeartBeatService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

		// The process dies with the survey open: the next survey start reports it.
		AppTestSupport.resetApp();
		mainController = AppTestSupport.launchSynced(server);
		main = mainController.get();
		open("1002", false);
		// The first survey started after that shows the killed-survey message.
		assertNotNull(survey.getSupportFragmentManager().findFragmentByTag("showSurveyKilledErrorMessage"));
		finishPage();
		// A survey closed normally is not reported.
		open("1001", false);
		assertNull(survey.getSupportFragmentManager().findFragmentByTag("showSurveyKilledErrorMessage"));
	}

	/** A survey that left the inbox before its screen loaded closes that screen, and is not reported as left open. */
	@Test
	public void aSurveyGoneFromTheInboxClosesItsScreen() {
		clickCard("1001", R.id.surveyOpen);
		// Here the start dialog's button is found through the dialog itself.
		dialog("START_SURVEY").getDialog().findViewById(R.id.buttonStart).performClick();
		AppTestSupport.idle();
		started = shadowOf(main).getNextStartedActivityForResult();
		// The survey leaves the inbox after the start was requested but before its screen is
		// created.
		InboxManager.getInstance().getInbox("p1").removeSurvey(inboxSurvey("1001"));
		mainController.pause().stop();
		// Android runs no later step of a screen that finishes in onCreate.
		assertTrue(Robolectric.buildActivity(SurveyActivity.class, started.intent).create().get().isFinishing());
		// The main screen is brought back before the next open.
		mainController.restart().resume();
		open("1002", false);
		// Since the removed survey's screen closed in onCreate, it is not reported as left open.
		assertNull(survey.getSupportFragmentManager().findFragmentByTag("showSurveyKilledErrorMessage"));
	}
}
