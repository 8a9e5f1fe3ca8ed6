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

	@Test
	public void recordIdHasNoTwinAndIsNotUpdatable() throws Exception {
		ArrayList<RawDataSetColumn> columns = new ArrayList<>(Arrays.asList(
				new RawDataSetColumn(1, "RecordID", "INTEGER"), new RawDataSetColumn(2, "City", "TEXT")));
		InboxManager.getInstance().inboxes.put("p9", new Inbox());
		RawDataOpenHelper helper = new RawDataOpenHelper(RuntimeEnvironment.getApplication(), "p9");
		SQLiteDatabase db = helper.openWritable();
		RawDataOpenHelper.createTable(db, "T1", columns);
		RawDataOpenHelper.insertRows(db, "T1", columns, new JSONArray("[1, \"London\"]"));
		Cursor c = db.rawQuery("SELECT * FROM T1", null);
		assertEquals(Arrays.asList("RecordID", "City", "___DM___City", "mobiauditDatasetStatus"), Arrays.asList(c.getColumnNames()));
		c.close();
		db.close();

		Resource resource = new Resource();
		resource.setGuid("T1");
		resource.setColumns(columns);
		ResourceTableStore store = new ResourceTableStore(helper);
		assertThrows(DatasetValueException.class, () -> store.updateRecords(resource, "{\"RecordID\": 9}", ""));
		assertEquals(1, store.updateRecords(resource, "{\"City\": \"Paris\"}", ""));
		HashMap<String, Object> row = store.selectRecords(resource, null, "").get(0);
		assertEquals("1 Paris", row.get("RecordID") + " " + row.get("City"));
	}

	/** A page's update with a JSON true or false stores 1 or 0, not NULL. */
	@Test
	public void aBooleanUpdateIsStored() throws Exception {
		ArrayList<RawDataSetColumn> columns = new ArrayList<>(Arrays.asList(
				new RawDataSetColumn(1, "RecordID", "INTEGER"), new RawDataSetColumn(2, "Open", "INTEGER")));
		InboxManager.getInstance().inboxes.put("p9", new Inbox());
		RawDataOpenHelper helper = new RawDataOpenHelper(RuntimeEnvironment.getApplication(), "p9");
		SQLiteDatabase db = helper.openWritable();
		RawDataOpenHelper.createTable(db, "T2", columns);
		RawDataOpenHelper.insertRows(db, "T2", columns, new JSONArray("[1, 0]"));
		db.close();

		Resource resource = new Resource();
		resource.setGuid("T2");
		resource.setColumns(columns);
		ResourceTableStore store = new ResourceTableStore(helper);
		assertEquals(1, store.updateRecords(resource, "{\"Open\": true}", ""));
		assertEquals("1", String.valueOf(store.selectRecords(resource, null, "").get(0).get("Open")));
	}
}
