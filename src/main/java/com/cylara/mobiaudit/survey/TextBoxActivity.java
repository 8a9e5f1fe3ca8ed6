/*
 * Edits one text value passed by intent extras and returns it trimmed as EXTRAKEY_VALUE with
 * RESULT_OK through finishWithResult. The editor closes through the Done button, the keyboard's
 * done action, the back key, the layout growing back after the keyboard shrank it, or a pause
 * while a recording runs. The rule type chooses numeric or free input, and type 26 adds a lock
 * prompt whose answer replaces the text and ends the editor. While the activity is shown, it
 * pauses and resumes the survey's active-time tracking and recording through static state on
 * SurveyActivity.
 */
package com.cylara.mobiaudit.survey;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.biometricPromptLockScreen.BiometricPromptLockScreen;
import com.cylara.mobiaudit.prompt.LockPromptCallback;
import com.cylara.mobiaudit.prompt.LockPromptHelper;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.SessionTracker;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

public class TextBoxActivity extends AppCompatActivity
		implements MyLinearLayout.LayoutListener {

	/**
	 * Its textBoxActivity field points back here, so back keys in the box end this activity.
	 */
	MyEditText editText;
	MyLinearLayout rootLayout;
	private TextView titleView;

	/**
	 * Set by finishWithResult so that the pause that follows finishing does not call it again.
	 */
	private boolean finishing;

	/**
	 * Set when MyLinearLayout reports a shrink; cleared on each configuration change so a rotation
	 * does not count as the keyboard closing.
	 */
	boolean keyboardWasShown = false;

	/**
	 * Set when a lock screen starts on resume, so the pause it causes skips logStartupTime once.
	 */
	private boolean ignoreNextPause;
	
	private LockPromptHelper lockPrompt; 
	
	// Time of the last configuration change. Layout changes within a second
	// after it must not finish the activity.
	private long lastConfigChangeTime = 0;
	
	/**
	 * Replaces the whole text with the lock prompt's answer and finishes; any exception here is
	 * dropped silently.
	 */
	private LockPromptCallback resultCallback = new LockPromptCallback() {
		
		@Override
		public void onResult(int resultcode, String resultstring) {
			try {
				editText.getEditableText().clear();
				editText.getEditableText().append(resultstring);
				finishWithResult();
			}
			catch(Exception ex) {
			}
		}
	};
	
	private String getLocalizedString(String id) {
		return LocalizationManager.getInstance().lookup(id);
	}

	/**
	 * Stops the shared recorder held by SurveyActivity; failures are logged to ActivityLog with
	 * their stack trace and go no further.
	 */
	private void pauseRecording() {
		if (SurveyActivity.activeRecorder != null) {
			try {
				SurveyActivity.activeRecorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
				ActivityLog.writeContent("A RECORD", "Error on stop (pause in comment). " + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
			}
		}
	}
		
	private void applyButtonStrings() {
		final Button btnDone = (Button) findViewById(R.id.buttonDone);
		btnDone.setText(getLocalizedString("R.string.button_done"));
		final MyEditText et = (MyEditText) findViewById(R.id.textBox);
		et.setHint(getLocalizedString("R.string.hint_enter_comment"));
	}
	
	
	@Override
	public boolean isVoiceOrKeyboardInput() {
		// Reads the mode of the current input method subtype; a missing subtype makes the call
		// throw, and the catch then returns false.
		try {
			final InputMethodManager imeMan = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			final String inputmethod = imeMan.getCurrentInputMethodSubtype().getMode();
			if (inputmethod.equals("voice") || inputmethod.equals("keyboard")) {
				return true;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	public void onLayoutShrunk() {
		keyboardWasShown = true;
	}

	@Override
	public void onLayoutRestored() {
		if (keyboardWasShown == false) {
			return; // The layout has not shrunk yet.
		}
		// Finishes only if no configuration change has happened or the last one is more than 1000
		// ms old. Example: a change at 10000 ms and a restore at 10500 ms keep the editor open; a
		// restore at 11200 ms closes it.
		if ((lastConfigChangeTime == 0) || ((SystemClock.uptimeMillis() - lastConfigChangeTime) > 1000)) {
			finishWithResult();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result code 14 is passed on to this activity's caller and closes the editor; 12 and any
		// other code leave it open.
		if (requestCode == MobiAudit.REQUEST_LOCK) {
			if (resultCode == 12) {
				// Nothing to do for this result.
			}
			else if (resultCode == 14) {
				setResult(14);
				finish(); 
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		// Sets the result before the base class finishes, because a result set after finishing
		// would not reach the caller.
		finishWithResult();
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		keyboardWasShown = false;
		lastConfigChangeTime = SystemClock.uptimeMillis();
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hide the action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.hide();

		setContentView(R.layout.textbox_activity);

		// Localize the static strings.
		applyButtonStrings();

		Intent intent = getIntent();

		String text = intent.getStringExtra("EXTRAKEY_VALUE");
		String title = intent.getStringExtra("EXTRAKEY_TITLE");
		int ruleType = intent.getIntExtra("EXTRAKEY_RULETYPE", 0);

		String doneString = intent.getStringExtra("EXTRAKEY_STRING_DONE");
		String hintString = intent.getStringExtra("EXTRAKEY_STRING_HINT");
		boolean singleLine = intent.getBooleanExtra("EXTRAKEY_SINGLE_LINE", false);

		SessionTracker.recordEvent("C", "");
		
		titleView = (TextView) findViewById(R.id.title);
		rootLayout = (MyLinearLayout) findViewById(R.id.root);
		rootLayout.setListener(this);
		// The title extra is read as HTML.
		titleView.setText(Html.fromHtml(title));

		editText = (MyEditText) findViewById(R.id.textBox);
		if (hintString != null && !hintString.isEmpty())
			editText.setHint(hintString);
		// 4 allows signed decimals, 6 and 21 to 25 allow signed integers, and every other type
		// keeps the layout's input type, made single-line when EXTRAKEY_SINGLE_LINE is true.
		switch (ruleType) {
		case 4:
			editText.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			break;
		case 6:
			editText.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
			break;
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			editText.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
			break;
		default:
			if (singleLine)
				editText.setSingleLine(singleLine);
			break;
		}

		editText.getEditableText().clear();
		// Replaces any restored text with the passed value, so the caller's value always wins over
		// saved state.
		editText.getEditableText().append(text);

		try {
			// Puts the cursor after the last character; a failure is only printed.
			editText.setSelection(text.length());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// Editor action will close the activity after the user chooses "done"
		// on the keyboard
		editText.textBoxActivity = this;
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					finishWithResult();
				}
				// Returning false leaves the action to the default handling as well.
				return false;
			}
		});

		// Show the keyboard again after a short delay
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0);
			}
		}, 200);

		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Requests the keyboard right away; the delayed request above asks again 200 ms later.
		imm.showSoftInput(editText, 0);

		// Done button
		Button done = (Button) findViewById(R.id.buttonDone);

		// A label from the page replaces the localized one set by applyButtonStrings.
		if (doneString != null && !doneString.isEmpty())
			done.setText(doneString);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finishWithResult();
			}
		});

		// Only rule type 26 creates the lock prompt; onPause and onResume skip it when null.
		if (ruleType == 26) {
			lockPrompt = new LockPromptHelper(this, resultCallback);
		}
		
		new BiometricPromptLockScreen(this);
		
	}

	@Override 
	protected void onPause() {
		// No exception may escape this block.
		try {
			// currentActivity or its survey may be unset, which is why the call is wrapped.
			SurveyActivity.currentActivity.survey.activeTimeStop();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// Stop a running recording and return the entered text.
		if (!finishing && (SurveyActivity.activeRecorder != null)) {
			pauseRecording();
			finishWithResult();
		}
		
		super.onPause();

		if (!ignoreNextPause) {
			BaseApplication.logStartupTime();
		} else {
			ignoreNextPause = false;
		}
		
		if (lockPrompt != null) {
			lockPrompt.pause();
		}
	}

	@Override
	protected void onResume() {
		// Send a tap (down and up) to the text box before resuming.
		MotionEvent me = MotionEvent.obtain(
	            SystemClock.uptimeMillis(),
	            SystemClock.uptimeMillis(),
	            MotionEvent.ACTION_DOWN,
	            0,
	            0,
	            0
	        );
		editText.dispatchTouchEvent(me);
		me = MotionEvent.obtain(
	            SystemClock.uptimeMillis(),
	            SystemClock.uptimeMillis(),
	            MotionEvent.ACTION_UP,
	            0,
	            0,
	            0
	        );
		editText.dispatchTouchEvent(me);
		
		super.onResume();
		// No exception may escape this block.
		try {
			SurveyActivity.currentActivity.survey.activeTimeStart();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		if (lockPrompt != null) {
			lockPrompt.resume();
		}
		// When a lock screen starts here, the pause it causes is marked so that logStartupTime is
		// skipped.
		if (BaseApplication.startLockIfDue(this, true)) {
			ignoreNextPause = true;
		}
	}
	
	/**
	 * Called from several paths, and finishing guards only onPause. The value is trimmed, so "  42
	 * " comes back as "42".
	 */
	public void finishWithResult() {
		finishing = true;
		Intent result = new Intent("RESULT_ACTION");

		result.putExtra("EXTRAKEY_VALUE", editText.getText().toString().trim());
		editText.logEditEnd();

		setResult(RESULT_OK, result);
		finish();
	}
}
