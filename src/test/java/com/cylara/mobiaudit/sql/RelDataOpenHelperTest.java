/*
 * Checks that RelDataOpenHelper accepts table and column names holding double quotes and stores
 * values holding a single quote or JSON null unchanged. The result is read back with a
 * hand-written query.
 */
package com.cylara.mobiaudit.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RelDataOpenHelperTest {

    @Test
    public void quotedNamesAndValuesAreStoredAsGiven() throws Exception {
        SQLiteDatabase db = new RelDataOpenHelper(RuntimeEnvironment.getApplication(), "p1").getWritableDatabase("password");
        assertFalse(RelDataOpenHelper.tableExists(db, "shop\"s"));

        RelDataOpenHelper.createTable(db, "shop\"s", new ArrayList<>(Arrays.asList("na\"me", "size", "note")));
        RelDataOpenHelper.insertJsonRow(db, "shop\"s", new JSONArray().put("O'Brien").put(12).put(JSONObject.NULL));

        assertTrue(RelDataOpenHelper.tableExists(db, "shop\"s"));
        // Inside a quoted SQL name a double quote is written twice, so the query's quoted names
        // refer to na"me and shop"s.
        Cursor c = db.rawQuery("SELECT \"na\"\"me\", size, note FROM \"shop\"\"s\"", null);
        assertTrue(c.moveToFirst());
        assertEquals("O'Brien", c.getString(0));
        assertEquals(12, c.getLong(1));
        // JSONObject.NULL is stored as SQL NULL, not as the text null.
        assertTrue(c.isNull(2));
        c.close();
        db.close();
    }
}
