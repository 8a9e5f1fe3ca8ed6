/*
 * Tests QuotaDatabase on Robolectric's SQLite, giving each test its own name (A1, A2, OLD) so that
 * none shares a file with another. The constructor takes a context, that name and one further
 * string. The tests cover the version row of a new database, rollback of an open transaction after
 * a key violation, and the rebuild of a file whose user version is below 7.
 */
package com.cylara.mobiaudit.quotas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuotaDatabaseTest {

    @Test
    public void aNewDatabaseHasTheSeededEmptyVersionRow() {
        QuotaDatabase db = new QuotaDatabase(RuntimeEnvironment.getApplication(), "A1", "secret");
        // A new database reads null: the version row exists but holds no value until updateVersion
        // writes one.
        assertNull(db.readVersion());

        db.updateVersion("7.1");
        assertEquals("7.1", db.readVersion());
    }

    @Test
    public void aDuplicateKeyThrowsAndTheOpenTransactionIsDiscarded() {
        QuotaDatabase db = new QuotaDatabase(RuntimeEnvironment.getApplication(), "A2", "secret");
        db.beginTransaction();
        db.insertRow("QuotaStructures", null, structure(1));
        // Inserting the same QuotaStructureID twice breaks the key, and insertRow lets the failure
        // out as a RuntimeException rather than returning an error code.
        assertThrows(RuntimeException.class, () -> db.insertRow("QuotaStructures", null, structure(1)));
        // The transaction ends without being marked successful, so the first insert is expected to
        // roll back as well, leaving no structure ids.
        db.endTransactionIfOpen();

        assertEquals(0, db.listStructureIds().size());
    }

    @Test
    public void aDatabaseOlderThanVersion7IsRebuiltAndOpens() {
        // Builds the file OLDquotas, which the database named OLD is expected to open, with one
        // table and user version 6; mkdirs is needed because the databases directory may not exist
        // yet.
        java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath("OLDquotas");
        file.getParentFile().mkdirs();
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE ProtoSurveyFamilies (ProtoSurveyFamilyID INT)");
        old.setVersion(6);
        old.close();

        QuotaDatabase db = new QuotaDatabase(RuntimeEnvironment.getApplication(), "OLD", "secret");
        // A null version shows the old file was rebuilt as a fresh database and still opened.
        assertNull(db.readVersion());
    }

    /**
     * A minimal QuotaStructures row; a second insert with the same id collides with the first.
     */
    private static ContentValues structure(long id) {
        ContentValues values = new ContentValues();
        values.put("QuotaStructureID", id);
        values.put("MystClientID", 3);
        values.put("TypeID", "A");
        return values;
    }
}
