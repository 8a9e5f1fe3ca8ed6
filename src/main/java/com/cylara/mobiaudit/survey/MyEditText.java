/*
 * An EditText that reports each selection change, text change and end of editing to SessionTracker
 * as short event records. A back key seen before the input method handles it makes the owning
 * TextBoxActivity return its result.
 */
package com.cylara.mobiaudit.survey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.model.SessionTracker;

public class MyEditText extends EditText {

	/**
	 * Set by TextBoxActivity.onCreate; it must be non-null before any back key reaches
	 * onKeyPreIme.
	 */
	public TextBoxActivity textBoxActivity;

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyEditText(Context context) {
		super(context);
	}

	/**
	 * Records the "e" event with empty data; finishWithResult calls it once the final value is
	 * read.
	 */
	public void logEditEnd() {
		final String rec = "e";
		final String data = "";
		SessionTracker.recordEvent(rec, data);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// The key action is not checked, so any event carrying the back key code triggers this.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			textBoxActivity.finishWithResult();
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		final String rec = "s";
		final String data = selStart + "\u001f"
				+ selEnd;
		SessionTracker.recordEvent(rec, data);
		super.onSelectionChanged(selStart, selEnd);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {

		final String rec = "c";
		final String chars = StringUtils.escapeNonAlphanumeric(text.subSequence(start, start + lengthAfter).toString());
		final String data = chars
				+ "\u001f" + start
				+ "\u001f" + lengthBefore;
		SessionTracker.recordEvent(rec, data);

		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}
}
