/*
 * Checks LockPromptHelper with a bare Activity and a plain Application. resume shows an alert
 * dialog with an entry field, and its positive button hands RESULT_OK and the typed text to the
 * callback. A pause followed by a resume must not build a new dialog.
 */
package com.cylara.mobiaudit.prompt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LockPromptHelperTest {

    /**
     * Filled by the anonymous callback; they stay 0 and null if it never runs.
     */
    private int resultCode;
    private String resultString;

    @Test
    public void answerGoesToTheCallbackAndThePromptDoesNotComeBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LockPromptHelper helper = new LockPromptHelper(activity, new LockPromptCallback() {
            @Override
            public void onResult(int code, String text) {
                resultCode = code;
                resultString = text;
            }
        });

        helper.resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted before the callback's fields are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, resultCode);
        assertEquals("1234", resultString);
        helper.pause();
        helper.resume();
        // assertSame on the latest alert dialog shows that the pause and resume pair created no
        // second dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
