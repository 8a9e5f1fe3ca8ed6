/*
 * Exercises the main screen's runtime-permission flow against Robolectric's shadow activity. A
 * test denies the required permissions, asks the activity to request them, then answers each
 * request itself through denyRequest, which plays the system's result callback and the screen's
 * return to the front. Dialogs are found by fragment tag and confirmed through confirm. The
 * answered field records whether the callback registered on the activity or on the requester ran.
 */
package com.cylara.mobiaudit.permissions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cylara.mobiaudit.AppSettings;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's permission request with its rationale, retry, settings and final denial. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsJobTest {

	private ActivityController<MobiAudit> controller;
	private MobiAudit activity;
	/**
	 * Set only by the callbacks the tests register; it stays false unless the flow under test
	 * reaches them.
	 */
	private boolean answered;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		controller = AppTestSupport.launch();
		activity = controller.get();
	}

	/** The user denies the request on screen; the app comes back to the front. */
	private void denyRequest() {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The result array matches the request's length and is filled with -1, the value of
		// PackageManager.PERMISSION_DENIED, so every requested permission reads as denied.
		int[] denied = new int[request.requestedPermissions.length];
		Arrays.fill(denied, -1);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
		// Pausing and resuming gives the activity the resume it would get once the system dialog
		// closes.
		controller.pause().resume();
	}

	private void confirm(String tag) {
		// Pending fragment transactions run first, so a dialog shown just before can be found by
		// its tag.
		activity.getSupportFragmentManager().executePendingTransactions();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
	}

	@Test
	public void rationaleRetryAndSettingsLeadToTheGrant() {
		shadowOf(activity).denyPermissions(AppSettings.requiredPermissions);
		activity.setPermissionsCallback(() -> answered = true);
		activity.requestPermissions();
		// With the rationale flag set for every permission, the first denial is expected to bring
		// the rationale dialog and the retry's denial the not-granted error.
		for (String permission : AppSettings.requiredPermissions) {
			shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		}
		denyRequest();
		confirm("showMainPermissionsRationale");
		denyRequest();
		confirm("showMainPermissionsNotGrantedError");

		// Confirming the error is expected to open the app's settings page for a result. The test
		// grants there and returns RESULT_CANCELED, so the grant has to be read from the
		// permission state and not from the result code.
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		shadowOf(activity).grantPermissions(AppSettings.requiredPermissions);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, new Intent());
		controller.pause().resume();
		assertTrue(answered);
	}

	/** A request that the system interrupts answers with no results: nothing counts as granted. */
	@Test
	public void anInterruptedRequestGrantsNothing() {
		shadowOf(activity).denyPermissions(AppSettings.requiredPermissions);
		activity.setPermissionsCallback(() -> answered = true);
		activity.requestPermissions();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
		controller.pause().resume();
		assertFalse(answered);
	}

	@Test
	public void theFinalErrorReportsTheDenial() {
		// The requester is built directly, apart from the activity's own request, so only the
		// final error dialog and its callback are under test.
		PermissionRequester requester = new PermissionRequester(activity, AppSettings.requiredPermissions);
		requester.setFinalDenyCallback(() -> answered = true);
		requester.showError("Location is needed.");
		confirm("showMainPermissionsNotGrantedErrorFinal");
		assertTrue(answered);
	}
}
