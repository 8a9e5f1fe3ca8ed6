/*
 * Reads English text from the strings asset under a plain Application, with the app's static
 * context set by hand through a subclass of BaseApplication.
 */
package com.cylara.mobiaudit.model.localization;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.cylara.mobiaudit.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocalizationManagerTest {

    /** Gives the app's static context the test application, as BaseApplication.onCreate does. */
    private static class AppContext extends BaseApplication {
        /**
         * Reaches the inherited static appContext from a subclass; the class is never
         * instantiated.
         */
        static void set(Context context) {
            appContext = context;
        }
    }

    @Test
    public void lookupReadsEnglishTextFromTheStringsAsset() {
        AppContext.set(RuntimeEnvironment.getApplication());
        LocalizationManager manager = LocalizationManager.getInstance();
        manager.loadEnglish();

        assertEquals("Wrong user name or password.", manager.lookup("R.string.sync_wrong_password"));
        // An unknown key comes back as its name with R.string. replaced by ma_, so
        // R.string.no_such_key gives ma_no_such_key.
        assertEquals("ma_no_such_key", manager.lookup("R.string.no_such_key"));
    }
}
