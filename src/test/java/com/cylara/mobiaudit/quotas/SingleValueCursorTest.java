/*
 * Checks SingleValueCursor as a one-row cursor: the value passed in is read back from the column
 * named value, and after close the same read gives null.
 */
package com.cylara.mobiaudit.quotas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SingleValueCursorTest {

    @Test
    public void answersOneRowAndForgetsTheValueOnClose() {
        SingleValueCursor cursor = new SingleValueCursor("42");
        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        // The column is looked up by name and not by index 0, so the name value is part of what is
        // checked.
        assertEquals("42", cursor.getString(cursor.getColumnIndex("value")));
        cursor.close();
        assertNull(cursor.getString(0));
    }
}
