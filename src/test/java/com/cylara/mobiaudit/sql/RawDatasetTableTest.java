/*
 * Builds a data set table in profile p9's database through RawDataOpenHelper, writes one row, and
 * then works on it through ResourceTableStore. The store is given a Resource naming the table's
 * guid and its columns. Tests check the stored column layout when a RecordID column is present,
 * that updateRecords refuses to change RecordID, and that a JSON boolean reaches the table as a
 * number.
 */
package com.cylara.mobiaudit.sql;

import android.database.Cursor;

import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.model.InboxManager;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** The RecordID column of a stored data set: no change-time twin, and an update cannot overwrite it. */
@RunWith(RobolectricTestRunner.class)
public class RawDatasetTableTest {

	/**
	 * Kept so a test can open its own readable connection to the same database the store uses.
	 */
	private RawDataOpenHelper helper;

	/** Stores the resource's table with one row in profile p9's data set database; returns the store over it. */
	private ResourceTableStore storeTable(String guid, ArrayList<RawDataSetColumn> columns, String row) throws Exception {
		InboxManager.getInstance().inboxes.put("p9", new Inbox());
		helper = new RawDataOpenHelper(RuntimeEnvironment.getApplication(), "p9");
		SQLiteDatabase db = helper.openWritable();
		RawDataOpenHelper.createTable(db, guid, columns);
		RawDataOpenHelper.insertRows(db, guid, columns, new JSONArray(row));
		// The store reaches the database through the helper rather than this connection, so this
		// connection is closed once the row is written.
		db.close();
		return new ResourceTableStore(helper);
	}

	private static Resource resource(String guid, ArrayList<RawDataSetColumn> columns) {
		Resource resource = new Resource();
		resource.setGuid(guid);
		resource.setColumns(columns);
		return resource;
	}

	@Test
	public void recordIdHasNoTwinAndIsNotUpdatable() throws Exception {
		ArrayList<RawDataSetColumn> columns = new ArrayList<>(Arrays.asList(
				new RawDataSetColumn(1, "RecordID", "INTEGER"), new RawDataSetColumn(2, "City", "TEXT")));
		// The row JSON is a single array of values in column order, here RecordID 1 and City
		// London.
		ResourceTableStore store = storeTable("T1", columns, "[1, \"London\"]");
		SQLiteDatabase db = helper.openReadable();
		Cursor c = db.rawQuery("SELECT * FROM T1", null);
		// Only City gains a ___DM___ twin column; RecordID gets none, and the status column comes
		// last.
		assertEquals(Arrays.asList("RecordID", "City", "___DM___City", "mobiauditDatasetStatus"), Arrays.asList(c.getColumnNames()));
		c.close();
		db.close();

		Resource resource = resource("T1", columns);
		// An update naming RecordID throws, while an update of City alone reports 1 changed row.
		assertThrows(DatasetValueException.class, () -> store.updateRecords(resource, "{\"RecordID\": 9}", ""));
		assertEquals(1, store.updateRecords(resource, "{\"City\": \"Paris\"}", ""));
		HashMap<String, Object> row = store.selectRecords(resource, null, "").get(0);
		// Joining both values shows the row kept RecordID 1 while City became Paris.
		assertEquals("1 Paris", row.get("RecordID") + " " + row.get("City"));
	}

	/** A page's update with a JSON true or false stores 1 or 0, not NULL. */
	@Test
	public void aBooleanUpdateIsStored() throws Exception {
		ArrayList<RawDataSetColumn> columns = new ArrayList<>(Arrays.asList(
				new RawDataSetColumn(1, "RecordID", "INTEGER"), new RawDataSetColumn(2, "Open", "INTEGER")));
		ResourceTableStore store = storeTable("T2", columns, "[1, 0]");
		Resource resource = resource("T2", columns);
		assertEquals(1, store.updateRecords(resource, "{\"Open\": true}", ""));
		// String.valueOf compares the stored value as text, so a stored 1 passes and a NULL would
		// show as "null".
		assertEquals("1", String.valueOf(store.selectRecords(resource, null, "").get(0).get("Open")));
	}
}
