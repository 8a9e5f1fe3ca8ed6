/*
 * Exercises attachments, recorders, scanners, text boxes, location and media playback from survey
 * 1001, which is opened after a sync as profile p1 against a local SurveyServer. setUp prepares
 * the server data and device state, then keeps the survey activity and its MobiAudit bridge js.
 * Each test calls bridge methods as the page would. Activities the survey starts are built with
 * Robolectric by startedFor or record, and their results are handed back through returnResult or
 * receiveResult. Outcomes are read mostly from the WebView's last evaluated script, via
 * lastScript, and from AttachmentStore. tearDown clears the scanner frame property and stops the
 * server.
 */
package com.cylara.mobiaudit.survey;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Parcelable;
import android.os.Environment;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.ShadowCameraView;
import com.cylara.mobiaudit.audio.AudioHandler;
import com.cylara.mobiaudit.audio.AudioPlayer;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.barcodeScanner.SimpleScannerActivity;
import com.cylara.mobiaudit.cameraActivity.CameraActivity;
import com.cylara.mobiaudit.barcodeScanner.ZxingScannerActivity;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.files.FileStorage;
import com.cylara.mobiaudit.geolocation.GeoBroker;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.video.VideoPlayerActivity;
import com.cylara.mobiaudit.videoRecorder.VideoRecorder;
import com.cylara.mobiaudit.videoRecorder.VideoRecorderPreview;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Attachments and devices used from a survey page opened from the inbox. */
@RunWith(RobolectricTestRunner.class)
public class SurveyDevicesJobTest {

	/**
	 * Holds the photos, clips and barcode pictures each test writes, and is removed by JUnit after
	 * each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private SurveyServer server;
	private MobiAudit main;
	private ActivityController<SurveyActivity> controller;
	private SurveyActivity survey;
	/**
	 * The object the survey registered on its WebView under the name MobiAudit, so calls made here
	 * take the same path as calls from the page.
	 */
	private MobiAuditJSStuff js;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = AppTestSupport.startServer();
		// Survey fields are changed on the server before launchSynced runs, so the sync brings the
		// changed survey to the device.
		server.setSurveyField("1001", "AcceptanceRequired", "0");
		// No inbox logo to read: files read by path fail under native graphics (barcode test).
		server.setSurveyField("1001", "LocationLogo", "");
		// The survey holds no attachment yet: a capture below is its first.
		Files.delete(server.getWorkDir().resolve("attachments/2001.json"));
		AppTestSupport.storeProfile("alice", "secret1", "p1");
		ActivityController<MobiAudit> mainController = AppTestSupport.launchSynced(server);
		main = mainController.get();
		// Both permissions are granted before the survey opens and before any capture or recording
		// starts.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		// As on a device, Pictures lies under the storage root the FileProvider serves, whose
		// roots of earlier tests are forgotten.
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		controller = AppTestSupport.openSurvey(mainController, "1001");
		survey = controller.get();
		js = (MobiAuditJSStuff) shadowOf(survey.webView).getJavascriptInterface("MobiAudit");
	}

	@After
	public void tearDown() {
		// showCamera sets this property, and clearing it keeps one test's barcode picture from
		// reaching the next test.
		System.clearProperty(BarcodeScannerView.FRAME_PROPERTY);
		server.stop();
	}

	private String lastScript() {
		// String.valueOf turns a missing script into the text null, so callers can compare with
		// equals before any script has run.
		return String.valueOf(shadowOf(survey.webView).getLastEvaluatedJavascript());
	}

	/** Starts the activity the survey asked for under requestCode, as Android does. */
	private <T extends Activity> ActivityController<T> startedFor(int requestCode, Class<T> cls) {
		// Fails at once if the survey started another activity or used another request code, then
		// builds the started activity and runs it up to resumed.
		ShadowActivity.IntentForResult next = shadowOf(survey).getNextStartedActivityForResult();
		assertEquals(requestCode, next.requestCode);
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next.intent).setup();
	}

	/** Hands a finished activity's result back to the survey. */
	private void returnResult(Activity done) {
		assertTrue(done.isFinishing());
		shadowOf(survey).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		// Idling runs the work the survey posted on the main looper, so its handling of the result
		// is done before the test reads the page's script.
		AppTestSupport.idle();
	}

	/**
	 * The page asks for an attachment and the user picks a type row, then the given file, or
	 * records it with the app's own camera, video or audio recorder (the given file is what the
	 * camera or microphone takes).
	 */
	private void attach(int row, int requestCode, String recorder, String template, File file) throws Exception {
		// The success template takes the attachment id and its type and the failure template takes
		// the message, as the tests' asserts show with onQ('<id>','image').
		js.captureAttachmentWithNameAndSettings("onQ('%s','%s')", "onFail('%s')", "Q1", template, "{}");
		AppTestSupport.idle();
		DialogFragment chooser = (DialogFragment) survey.getSupportFragmentManager().findFragmentByTag("FileChooser");
		// row is the id of a layout in the chooser dialog, such as R.id.imageLayout for a photo.
		chooser.getDialog().findViewById(row).performClick();
		AppTestSupport.idle();
		ShadowActivity.IntentForResult next = shadowOf(survey).getNextStartedActivityForResult();
		assertEquals(requestCode, next.requestCode);
		// Without a recorder, the result is simply the picked file's uri.
		Intent data = new Intent().setData(Uri.fromFile(file));
		if (recorder != null) {
			// The recorder is started itself or offered in the chooser.
			List<Parcelable> choices = new ArrayList<>(Collections.singletonList(next.intent));
			// A chooser intent lists further targets in EXTRA_INITIAL_INTENTS, so the recorder can
			// be offered there rather than being the intent itself.
			if (next.intent.hasExtra(Intent.EXTRA_INITIAL_INTENTS)) {
				choices.addAll(Arrays.asList(next.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)));
			}
			for (Parcelable choice : choices) {
				Intent intent = (Intent) choice;
				// Only an intent whose component is the named recorder class is run; other choices
				// are skipped.
				if (intent.getComponent() != null && recorder.equals(intent.getComponent().getClassName())) {
					data = record(intent, file);
				}
			}
			// A picked-file result has no EXTRA_KEY_USE_INTERNAL, so this fails when no matching
			// recorder ran.
			assertTrue(data.hasExtra("EXTRA_KEY_USE_INTERNAL"));
		}
		String before = lastScript();
		shadowOf(survey).receiveResult(next.intent, Activity.RESULT_OK, data);
		// Waits up to 20000 ms for the last script to differ from the one seen before the result
		// was delivered.
		AppTestSupport.waitFor(() -> !lastScript().equals(before), 20000);
	}

	/** Runs the recorder screen that the intent starts, through its preview, and returns its result. */
	private Intent record(Intent intent, File scene) throws Exception {
		// Set before the screen is built, so the file is in place as soon as the screen's views
		// exist.
		ShadowCameraView.scene = scene;
		// The class is taken from the intent's component, so whichever recorder the survey named
		// is the one that runs.
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		if (screen instanceof AudioHandler) {
			// The same button starts the recording and, when pressed again below, stops it; done
			// then finishes the screen.
			screen.findViewById(R.id.audioStart).performClick();
			// The microphone writes the take into the file the recorder was given.
			Files.copy(scene.toPath(), FileStorage.getFile(true, intent.getStringExtra("EXTRA_KEY_USE_INTERNAL")).toPath());
			screen.findViewById(R.id.audioStart).performClick();
			screen.findViewById(R.id.audioDone).performClick();
		} else {
			screen.findViewById(R.id.button_capture).performClick();
			if (screen instanceof VideoRecorder) {
				// A video needs a second press to stop, while a photo is taken with one.
				screen.findViewById(R.id.button_capture).performClick();
			}
			AppTestSupport.idle();
			ShadowActivity.IntentForResult preview = shadowOf(screen).getNextStartedActivityForResult();
			// Both the photo and the video screen hand their take to VideoRecorderPreview under
			// request code 452.
			assertEquals(452, preview.requestCode);
			Activity confirm = Robolectric.buildActivity(VideoRecorderPreview.class, preview.intent).setup().get();
			ViewGroup buttons = (ViewGroup) ((ViewGroup) confirm.findViewById(android.R.id.content)).getChildAt(0);
			ViewGroup row = (ViewGroup) buttons.getChildAt(buttons.getChildCount() - 1);
			// The second view in the last row of the preview's first content child is pressed, and
			// the recorder must then finish with RESULT_OK, as checked below.
			row.getChildAt(1).performClick();
			// The preview's result goes back to the recorder screen, which then finishes with the
			// intent that record returns.
			shadowOf(screen).receiveResult(preview.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
		}
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		return shadowOf(screen).getResultIntent();
	}

	/** A photo taken at 51°30'18" N (seconds with denominator 100). */
	private File photo(String name) throws Exception {
		File file = folder.newFile(name);
		// A blank 64 by 48 JPEG is written first so that ExifInterface has a file to add its tags
		// to.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		ExifInterface exif = new ExifInterface(file.getPath());
		// Degrees, minutes and seconds as rationals give 51 + 30/60 + 18/3600 = 51.505 degrees
		// north.
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "51/1,30/1,1800/100");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		// This gives 0 + 7/60 + 3.9/3600, about 0.11775 degrees, and the W reference makes it
		// about -0.11775 as a signed longitude.
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "0/1,7/1,3900/1000");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
		exif.saveAttributes();
		return file;
	}

	@Test
	public void photoAttachmentIsStoredShownAndDeleted() throws Exception {
		// 7885 is the request code the survey uses after the photo row is chosen.
		attach(R.id.imageLayout, 7885, CameraActivity.class.getName(), "Q1_%ORIGINALFILENAME%", photo("shelf.jpg"));
		String script = lastScript();
		assertTrue(script, script.startsWith("onQ('") && script.endsWith("','image')"));
		// The script reads onQ('<id>','image'), so the id starts after the five characters onQ('
		// and runs to the next quote.
		String id = script.substring(5, script.indexOf("'", 5));
		AttachmentImage stored = AttachmentStore.getInstance().loadAttachments("p1", survey.surveyId).get(id);
		// The placeholder was replaced by the captured file's name, of the form
		// IMG<digits>_<digits>.jpg, and not by shelf.jpg.
		assertTrue(stored.getOriginalName(), stored.getOriginalName().matches("Q1_IMG\\d+_\\d+\\.jpg"));
		assertTrue(js.getAttachmentKeysJSON().contains("/attachment/p1/" + survey.surveyId + "/" + id));
		assertNotNull(js.getImageThumb(id));

		String meta = new String(Files.readAllBytes(FileStorage.getFile(true, stored.getMataFilePath()).toPath()), "UTF-8");
		// The metadata file holds latitude 51.505 and the longitude's unsigned value 0.1177 as
		// strings.
		assertTrue(meta, meta.contains("\"latitude\": \"51.505") && meta.contains("\"longitude\": \"0.1177"));
		js.fetchAttachmentsExifData(id, "onExif(\"%s\")");
		AppTestSupport.waitFor(() -> lastScript().startsWith("onExif("), 10000);
		// The callback's argument arrives URL-encoded and is decoded before the checks; the
		// longitude in it carries the west sign.
		String exif = URLDecoder.decode(lastScript(), "UTF-8");
		assertTrue(exif, exif.contains(id) && exif.contains("\"lat\":51.5") && exif.contains("\"lon\":-0.11"));

		js.deleteImage(id);
		// Deleting marks the attachment, which can still be loaded under its id afterwards.
		assertTrue(AttachmentStore.getInstance().loadAttachments("p1", survey.surveyId).get(id).isDeleted());
	}

	@Test
	public void videoAndAudioAttachmentsWithTheirMetadata() throws Exception {
		File clip = folder.newFile("clip.mp4");
		// Sizes of 4096 and 3072 bytes let each metadata check find that file's own byte count.
		Files.write(clip.toPath(), new byte[4096]);
		attach(R.id.videoLayout, 7886, VideoRecorder.class.getName(), "visit", clip);
		String video = lastScript();
		assertTrue(video, video.endsWith("','video')"));
		assertTrue(js.getVideoMeta(video.substring(5, video.indexOf("'", 5))).contains("4096"));

		File voice = folder.newFile("voice.m4a");
		Files.write(voice.toPath(), new byte[3072]);
		attach(R.id.audioLayout, 8667, AudioHandler.class.getName(), "note", voice);
		String audio = lastScript();
		assertTrue(audio, audio.endsWith("','audio')"));
		assertTrue(js.getAudioMeta(audio.substring(5, audio.indexOf("'", 5))).contains("3072"));
		// The audio key holds the template name followed by a dot, so an extension follows the
		// name.
		assertTrue(js.getAttachmentKeysJSON(), js.getAttachmentKeysJSON().contains("note."));
	}

	@Test
	public void attachmentRulesReachThePage() throws Exception {
		// With no recorder the photo is picked as a file, and the template with a colon makes the
		// page's failure callback run with the generic message.
		attach(R.id.imageLayout, 7885, null, "bad:name", photo("shelf.jpg"));
		assertEquals("onFail('something strange happened')", lastScript());
		// The InvalidFilename dialog is looked for after the survey has gone through a pause and
		// resume cycle.
		controller.pause().resume();
		AppTestSupport.idle();
		assertNotNull(survey.getSupportFragmentManager().findFragmentByTag("InvalidFilename"));

		// With all five allow flags false, no chooser opens and the showNoAttachmentType dialog is
		// shown instead.
		js.captureAttachmentWithNameAndSettings("onQ('%s','%s')", "onFail('%s')", "Q1", "x",
				"{\"allowTakingPhoto\":false,\"allowPickingImage\":false,\"allowRecordingAudio\":false,"
						+ "\"allowPickingAudio\":false,\"allowRecordingVideo\":false}");
		AppTestSupport.idle();
		assertNotNull(survey.getSupportFragmentManager().findFragmentByTag("showNoAttachmentType"));
		assertNull(survey.getSupportFragmentManager().findFragmentByTag("FileChooser"));

		// A chooser that the system recreates without its settings closes.
		js.captureAttachmentWithNameAndSettings("onQ('%s','%s')", "onFail('%s')", "Q1", "x", "{}");
		AppTestSupport.idle();
		assertNotNull(survey.getSupportFragmentManager().findFragmentByTag("FileChooser"));
		controller.recreate();
		AppTestSupport.idle();
		// After recreate the controller holds a new activity, so the lookup goes through
		// controller.get() rather than survey.
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("FileChooser"));
	}

	@Test
	public void backgroundRecordingBecomesAudioAndPlays() throws Exception {
		// A name with a colon is refused, and a second start is refused while the interview
		// recording runs.
		assertFalse(js.startAudioRecording("bad:name"));
		assertTrue(js.startAudioRecording("interview"));
		assertFalse(js.startAudioRecording("second"));
		// The microphone records into the file the recorder named.
		Field recorder = AudioRecorder.class.getDeclaredField("recorder");
		recorder.setAccessible(true);
		// The MediaRecorder inside the running recorder is reached by reflection, and its shadow
		// gives the output path that was set.
		File part = new File(shadowOf((MediaRecorder) recorder.get(SurveyActivity.activeRecorder)).getOutputPath());
		Files.write(part.toPath(), new byte[2048]);
		js.stopAudioRecording();
		// The output file's name is the attachment id plus .txt, while the stored original name is
		// interview.mp4.
		String id = part.getName().replace(".txt", "");
		assertEquals("interview.mp4", AttachmentStore.getInstance().loadAttachments("p1", survey.surveyId).get(id).getOriginalName());

		assertEquals("interview", new JSONObject(js.getAudioMeta(id)).getString("title"));

		// The media info gives a 1000 ms duration and no preparation delay, so idling 2 seconds
		// below runs past the end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(part.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		js.playAudio(id);
		MediaPlayer first = player();
		js.playAudio(id);
		assertEquals("played again, the first player is let go", ShadowMediaPlayer.State.END, shadowOf(first).getState());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Completion reaches the page as a javascript: url loaded into the WebView.
		assertEquals("javascript:playComplete();", shadowOf(survey.webView).getLastLoadedUrl());

		ShadowMediaPlayer.addException(DataSource.toDataSource(part.getPath()), new IOException("unreadable"));
		// Once opening the data source throws an IOException, playAudio passes it on as a
		// RuntimeException.
		assertThrows(RuntimeException.class, () -> js.playAudio(id));
	}

	private MediaPlayer player() throws Exception {
		Field audioPlayer = MobiAuditJSStuff.class.getDeclaredField("audioPlayer");
		audioPlayer.setAccessible(true);
		Field player = AudioPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		// Reads js's audioPlayer field and then its player field, which holds the MediaPlayer of
		// the latest playAudio call.
		return (MediaPlayer) player.get(audioPlayer.get(js));
	}

	/** Writes the barcode as the picture the stand-in scanner view reads as its camera frame. */
	private void showCamera(String text, BarcodeFormat format) throws Exception {
		// 300 by 300 is the requested size and the matrix may come back larger, so the bitmap
		// takes the matrix's own dimensions.
		BitMatrix matrix = new MultiFormatWriter().encode(text, format, 300, 300);
		Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				// Set bits become opaque black pixels and clear bits opaque white ones.
				bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
			}
		}
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The scanner view reads its camera frame from the file that this property names.
		System.setProperty(BarcodeScannerView.FRAME_PROPERTY, file.getPath());
	}

	/**
	 * Runs under native graphics so that setPixel and the PNG written by showCamera hold real
	 * pixels for the scanners to decode.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void barcodeFromEachScannerReachesThePage() throws Exception {
		showCamera("4006381333931", BarcodeFormat.EAN_13);
		js.scanBarcode("onScan(unescape('%s'))");
		// Without a scanner choice, the survey starts SimpleScannerActivity with request code
		// 8874.
		returnResult(startedFor(8874, SimpleScannerActivity.class).get());
		assertEquals("onScan(unescape('4006381333931'))", lastScript());

		showCamera("Shelf 7/B", BarcodeFormat.QR_CODE);
		// After setDefaultScanner("1") the same request code starts ZxingScannerActivity instead.
		js.setDefaultScanner("1");
		js.scanBarcode("onScan(unescape('%s'))");
		returnResult(startedFor(8874, ZxingScannerActivity.class).get());
		// The scanned text is escaped into the %s slot, with the space as %20 and the slash as
		// %2f, for the page's unescape to reverse.
		assertEquals("onScan(unescape('Shelf%207%2fB'))", lastScript());
	}

	private TextBoxActivity openTextBox(String options) {
		// The arguments are the old text, the title, the callback template and the options JSON.
		js.textBox("old", "Note", "onBox('%s')", options);
		AppTestSupport.idle();
		return startedFor(34448, TextBoxActivity.class).get();
	}

	@Test
	public void textBoxAnswersThePageEveryTime() {
		TextBoxActivity box = openTextBox("{}");
		Button done = box.findViewById(R.id.buttonDone);
		assertFalse(done.getText().toString().isEmpty());
		EditText text = box.findViewById(R.id.textBox);
		assertFalse(String.valueOf(text.getHint()).isEmpty());
		text.setText("Shelf was empty");
		done.performClick();
		returnResult(box);
		// The callback does not carry the text itself; the page reads it back through
		// getCommentReturnValue.
		assertEquals("onBox(MobiAudit.getCommentReturnValue())", lastScript());
		assertEquals("Shelf was empty", js.getCommentReturnValue());

		// A second box opens once the first has answered.
		box = openTextBox("{\"ruleType\":4}");
		// ruleType 4 gives a signed decimal number input.
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL,
				((EditText) box.findViewById(R.id.textBox)).getInputType());
	}

	@Test
	public void textBoxInputRules() {
		// The 22 here gives signed whole numbers, with no decimal flag as asserted below, and the
		// button label and hint are passed directly.
		js.textBoxAt(0, 0, 300, 100, "", "Count", 22, "onBox('%s')", "Save", "Type here");
		AppTestSupport.idle();
		TextBoxActivity box = startedFor(34448, TextBoxActivity.class).get();
		EditText text = box.findViewById(R.id.textBox);
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, text.getInputType());
		assertEquals("Type here", text.getHint().toString());
		assertEquals("Save", ((Button) box.findViewById(R.id.buttonDone)).getText().toString());
		// Leaving with back still finishes the box, so its result must reach the survey before the
		// next box is opened.
		box.onBackPressed();
		returnResult(box);

		// Rule 26: the lock prompt's answer becomes the text box's answer.
		box = openTextBox("{\"ruleType\":26}");
		// The loop keeps the last AlertDialog among those shown, which is the lock prompt opened
		// for rule 26.
		android.app.AlertDialog prompt = null;
		for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
			prompt = shown instanceof android.app.AlertDialog ? (android.app.AlertDialog) shown : prompt;
		}
		((EditText) shadowOf(prompt).getView()).setText("4321");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		returnResult(box);
		assertEquals("4321", js.getCommentReturnValue());
	}

	@Test
	public void locationInsideTheSurvey() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
		// Without a GPS feature, the callback runs at once and carries 7 and 4.
		js.getAccurateLocationFix(7, 20, 30);
		assertTrue(lastScript(), lastScript().contains("(7, 4)"));

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		js.getAccurateLocationFix(8, 20, 30);
		AppTestSupport.idle();
		assertNotNull(survey.getSupportFragmentManager().findFragmentByTag("LocationFixDialog"));
		// Idling 31 seconds passes the 30 given as the last argument, after which the callback
		// carries 8 and 2.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(lastScript(), lastScript().contains("(8, 2,"));

		js.getAccurateLocationFix(9, 20, 120);
		AppTestSupport.idle();
		// A fix reported within the 120 given gives 3 and fills getLocation with that fix's
		// coordinates.
		AppTestSupport.reportLocation(53.8, -1.55);
		assertTrue(lastScript(), lastScript().contains("(9, 3,"));
		assertTrue(js.getLocation(), js.getLocation().startsWith("{latitude:53.8,longitude:-1.55,"));
		assertTrue(js.getDistanceFromCurrentLocation().contains("\"status\":-1"));

		((GeoBroker) shadowOf(survey.webView).getJavascriptInterface("Geo")).getCurrentLocation();
		AppTestSupport.idle();
		// The Geo interface answers with the same fix by loading geo.gotCurrentPosition with its
		// coordinates.
		assertTrue(shadowOf(survey.webView).getLastLoadedUrl().startsWith("javascript:geo.gotCurrentPosition(53.8,-1.55,"));
	}

	@Test
	public void videoPlayerAnswersThePageAndRecorderStarts() throws Exception {
		File video = folder.newFile("clip.mp4");
		// The request names the file and the callback function that receives the player's result.
		js.playVideo("{\"filePath\":\"" + video.getPath() + "\",\"callback\":\"onVideo\"}");
		VideoPlayerActivity player = startedFor(10101, VideoPlayerActivity.class).get();
		player.onBackPressed();
		returnResult(player);
		assertTrue(lastScript(), lastScript().startsWith("onVideo({\"result\":\"onBackPressed\""));
		// JSON without a filePath makes playVideo return null.
		assertNull(js.playVideo("{}"));

		js.startVideoRecorder();
		// The recorder is not started for a result, so it is read with getNextStartedActivity.
		assertEquals(VideoRecorder.class.getName(), shadowOf(survey).getNextStartedActivity().getComponent().getClassName());
	}
}
