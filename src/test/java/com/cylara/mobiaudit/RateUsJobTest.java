/*
 * Tests the rating prompt that RateUsManager shows after successful submits, and the REMIND_ME
 * flag kept in the "rate_us" preferences. Each helper call reports five submits and returns the
 * dialog tagged RATE_US_TAG, if any; tests press its buttons and read the flag.
 */
package com.cylara.mobiaudit;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every fifth successful submit asks for a rating; its three answers. */
@RunWith(RobolectricTestRunner.class)
public class RateUsJobTest {

	private MobiAudit activity;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		activity = AppTestSupport.launch().get();
	}

	/** Five submits as the inbox reports them; the prompt shown, or null. */
	private AlertDialog submitFive() {
		for (int i = 0; i < 5; i++) {
			// A new manager for each submit still triggers the prompt on the fifth, so the count
			// must persist outside the manager instance.
			new RateUsManager(activity).onSubmitSucceeded();
		}
		// Runs the pending dialog transaction so findFragmentByTag can see it.
		activity.getSupportFragmentManager().executePendingTransactions();
		RateUsDialog prompt = (RateUsDialog) activity.getSupportFragmentManager().findFragmentByTag("RATE_US_TAG");
		return prompt == null ? null : (AlertDialog) prompt.getDialog();
	}

	private void answer(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		AppTestSupport.idle();
	}

	private boolean remindMe() {
		// An absent key reads as true, meaning reminders still wanted.
		return activity.getSharedPreferences("rate_us", 0).getBoolean("REMIND_ME", true);
	}

	@Test
	public void theFifthSubmitAsksAndRateOpensTheStore() {
		AlertDialog prompt = submitFive();
		assertEquals("Don't remind me", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Rate opens the store page for the app's package and turns reminders off.
		answer(prompt, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.NEWmobiAudit", store.getDataString());
		assertFalse(remindMe());
	}

	@Test
	public void dontRemindAndTheThirdRemindLaterStopThePrompt() {
		// Don't remind me clears the flag, after which five more submits show nothing.
		answer(submitFive(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(remindMe());
		assertNull(submitFive());

		// With the flag set again, remind later keeps it true after the first and second answers
		// and clears it after the third.
		activity.getSharedPreferences("rate_us", 0).edit().putBoolean("REMIND_ME", true).commit();
		for (int i = 0; i < 3; i++) {
			AlertDialog prompt = submitFive();
			assertNotNull(prompt);
			assertTrue(remindMe());
			answer(prompt, DialogInterface.BUTTON_NEUTRAL);
		}
		assertFalse(remindMe());
	}
}
