/*
 * Keeps quota structures, cell targets, survey family completion targets and their progress in an
 * encrypted SQLCipher database, one file per GID, and returns cursors that combine the counts
 * downloaded from the server with local completions not yet synced. The constructor opens one
 * writable handle, and every query, insert and delete goes through it. onCreate and onUpgrade, run
 * by that open, build and migrate the schema. Writers are meant to run between beginTransaction
 * and commitTransaction, with endTransactionIfOpen rolling back whatever an aborted load left
 * open. Each query returns an open Cursor that its caller has to close.
 */
package com.cylara.mobiaudit.quotas;

import android.content.ContentValues;
import android.content.Context;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellStructure;
import com.cylara.mobiaudit.quotas.remoteQuotas.CompTargetsDef;
import com.cylara.mobiaudit.quotas.remoteQuotas.CompletionTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.LocationGroupTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.ObjectsFullText;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaFamilie;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaSuspendedInstance;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTargetDefnition;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Schema owner and data access object in one; the SQL in the query methods depends on the table
 * and column names that onCreate and the upgrade steps define, so a rename has to be made in every
 * place.
 */
public class QuotaDatabase extends SQLiteOpenHelper {

    /**
     * The single writable handle, opened once in the constructor; the helper's own
     * getWritableDatabase is not called again, so all reads and writes share this connection and
     * its transaction state.
     */
    private final SQLiteDatabase database;

    /**
     * The key is passed straight to getWritableDatabase and so decides how the encrypted file is
     * opened; the same GID must always be used with the same key.
     */
    public QuotaDatabase(Context context, String GID, String key) {
        // The file name is GID + "quotas", so each GID has its own database. Version 12 is
        // compared with the stored version: a lower stored version runs onUpgrade and a new file
        // runs onCreate, both during the open below.
        super(context, GID + "quotas", null, 12);
        // Called before the first getWritableDatabase, so the SQLCipher setup in BaseApplication
        // has already run when the file is opened.
        BaseApplication.initSqlCipher(BaseApplication.getAppContext());
        // Opening here means onCreate or onUpgrade has finished before the constructor returns, so
        // every other method may assume the current schema.
        database = this.getWritableDatabase(key);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All tables are created by one multi-statement script. QuotaSettings gets one seeded row
        // with an empty version; updateVersion overwrites that row and readVersion turns the empty
        // string back into null. MystLocationsGroups and MystLocationsGroupsTargets have no
        // primary key, so duplicate rows are accepted there. Every other table has one, so
        // insertRow throws on a repeated key. For example, QuotaMatchesNotSynced allows one row
        // per instance and cell, and CompletionTargetsLocal allows one row per instance.
        String sql="CREATE TABLE IF NOT EXISTS `QuotaSettings` (\n" +
                "   version VARCHAR(80)\n" +
                ");\n" +
                " INSERT INTO QuotaSettings (version) VALUES ('');\n" +
                "CREATE TABLE IF NOT EXISTS `QuotaStructures` (\n" +
                "  `QuotaStructureID` INT NOT NULL,\n" +
                "  `MystClientID` INT NOT NULL,\n" +
                "  `TypeID` CHAR(1) NOT NULL,\n" +
                "  `IsHigherLevel` BIT NOT NULL DEFAULT 0,\n" +
                "  PRIMARY KEY (`QuotaStructureID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `QuotaStructureCells` (\n" +
                "  `QuotaStructureCellID` BIGINT NOT NULL,\n" +
                "  `QuotaStructureID` INT NOT NULL,\n" +
                "  `Name` VARCHAR(255) NOT NULL,\n" +
                "  `NameMax` VARCHAR(255) NULL,\n" +
                "  `GroupIndex` TINYINT NOT NULL,\n" +
                "  PRIMARY KEY (QuotaStructureID, `QuotaStructureCellID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `ProtoSurveyFamilies` (\n" +
                "  ClientID BIGINT NULL,\n" +
                "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n" +
                "  `ProtoSurveyFamilyName` VARCHAR(128) NOT NULL,\n" +
                "   OrderIdx BIGINT  NULL,\n" +
                "  PRIMARY KEY (`ProtoSurveyFamilyID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `QuotaStructureCellDefinitions` (\n" +
                "  `QuotaStructureID` INT NOT NULL,\n" +
                "  `QuotaStructureCellID` BIGINT NOT NULL,\n" +
                "  `QuestionObjectName` TEXT NOT NULL,\n" +
                "  `AnswerObjectName` VARCHAR(64) NOT NULL,\n" +
                "  `OrderIndex` SMALLINT NOT NULL,\n" +
                "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n" +
                "  `HorizontalIndex` SMALLINT NOT NULL,\n" +
                "  PRIMARY KEY (QuotaStructureID, `QuotaStructureCellID`, `QuestionObjectName`, `AnswerObjectName`, ProtoSurveyFamilyID));\n" +
                "\n" +
                "CREATE INDEX QuotaStructureCellDefinitions_idx ON QuotaStructureCellDefinitions(QuotaStructureID); \n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `MystLocations` (\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `MystClientID` INT NOT NULL,\n" +
                "  PRIMARY KEY (`MystLocationID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `QuotaTargets` (\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `QuotaStructureCellID` BIGINT NOT NULL,\n" +
                "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n" +
                "  `TargetMin` INT NOT NULL,\n" +
                "  `TargetMax` INT NULL,\n" +
                "  PRIMARY KEY (`MystLocationID`, `QuotaStructureCellID`, `ProtoSurveyFamilyID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `CompletionTargetsStructure` (\n" +
                "  `TargetID` INT NOT NULL,\n" +
                "  `MystClientID` INT NOT NULL,\n" +
                "  `TargetName` VARCHAR(128) NOT NULL,\n" +
                "  `ProtoSurveyFamilyID` INT NOT NULL,\n" +
                "  PRIMARY KEY (`TargetID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `CompletionTargets` (\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `TargetID` INT NOT NULL,\n" +
                "  `Target` INT NOT NULL,\n" +
                "  `CountCompletedMe` INT NOT NULL,\n" +
                "  `CountCompletedOveral` INT NOT NULL,\n" +
                "  `CountCompletesByMeProject` INT NOT NULL,\n" +
                "  PRIMARY KEY (`MystLocationID`, `TargetID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `QuotaProgress` (\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `QuotaStructureCellID` BIGINT NOT NULL,\n" +
                "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n" +
                "  `Count` INT NOT NULL,\n" +
                "  PRIMARY KEY (`MystLocationID`, `QuotaStructureCellID`, `ProtoSurveyFamilyID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `QuotaMatchesNotSynced` (\n" +
                "  `SurveyInstanceTempID` VARCHAR(10) NOT NULL,\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `QuotaStructureCellID` BIGINT NOT NULL,\n" +
                "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n" +
                "  `SurveyInstancesCompletionState` CHAR(1) NULL,\n" +
                "  PRIMARY KEY (`SurveyInstanceTempID`, QuotaStructureCellID));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `CompletionTargetsLocal` (\n" +
                "  `SurveyInstanceTempID` VARCHAR(10) NOT NULL,\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `SurveyInstancesCompletionState` CHAR(1) NOT NULL,\n" +
                "  `TargetID` INT NULL,\n" +
                "  PRIMARY KEY (`SurveyInstanceTempID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `QuotaStructureCellDefinitionsText` (\n" +
                "  `ProtoId` BIGINT NOT NULL,\n" +
                "  `Language` CHAR(2) NOT NULL,\n" +
                "  `Localization` VARCHAR(2) NOT NULL,\n" +
                "  `QuestionName` TEXT NOT NULL,\n" +
                "  `AnswerName` VARCHAR(64) NOT NULL,\n" +
                "  `QuestionText` VARCHAR(2000) NOT NULL,\n" +
                "  `AnswerText` VARCHAR(2000) NOT NULL,\n" +
                "  PRIMARY KEY (ProtoId, `Language`, Localization, QuestionName, AnswerName ));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `HighLevelQuotaLocationTargets` (\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `TargetID` INT NOT NULL,\n" +
                "  `Target` INT NOT NULL,\n" +
                "  PRIMARY KEY (`MystLocationID`, `TargetID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS MystLocationsGroups (\n" +
                "    Idx INT NOT NULL,\n" +
                "    LocationID INT NOT NULL\n" +
                "  );\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS MystLocationsGroupsTargets (\n" +
                "    Idx INT NOT NULL,\n" +
                "    TargetId INT NOT NULL,\n" +
                "    Target INT NOT NULL,\n" +
                "    Completes INT NOT NULL\n" +
                "  );\n";
        // rawExecSQL runs the whole semicolon-separated script, not only its first statement,
        // which is what lets one call build the full schema.
        db.rawExecSQL(sql);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade steps from 7 on are cumulative: each block runs for every older version, in order. A
        // new schema change needs its own block here and the same change in onCreate, which alone
        // builds a fresh database.
        if (oldVersion < 7) {
            // Databases older than 7 lose all stored quota data: every table is dropped and
            // rebuilt from the current onCreate script, which already has every later step.
            dropAllTables(db);
            // onCreate already contains the location group tables and both added columns, so it
            // brings an old database straight to the current schema.
            onCreate(db);
            // Returning here is required: the ALTER TABLE steps below would fail with a duplicate
            // column error on the ProtoSurveyFamilies table that onCreate has just built with
            // ClientID and OrderIdx.
            return;
        }
        // Only a database at exactly version 7 gets the location group tables here. One opened at
        // 8 or later skips this step and must already have them from its own onCreate.
        if(oldVersion == 7 && newVersion > 7) {
            // The statements use IF NOT EXISTS, so running them against a database that already
            // has the tables changes nothing.
            createLocationGroupTables(db);
        }

        // Unlike CREATE TABLE IF NOT EXISTS, ADD COLUMN fails when the column exists. This guard
        // therefore must match the version whose onCreate first had ClientID: 11 and later skip
        // it.
        if(oldVersion < 11) {
            addClientIdColumn(db);
        }
        // For example, a database at version 7 runs the group tables, ClientID and OrderIdx in
        // that order, while one at 11 only gets OrderIdx.
        if(oldVersion < 12) {
            addOrderIdxColumn(db);
        }
    }
    /**
     * The list has to name every table that onCreate creates. A table left out would survive the
     * rebuild, and onCreate's IF NOT EXISTS would keep its old columns.
     */
    private void dropAllTables(SQLiteDatabase db) {
        db.rawExecSQL("DROP TABLE IF EXISTS QuotaSettings;\n" +
                "DROP TABLE IF EXISTS QuotaStructures;\n" +
                "DROP TABLE IF EXISTS QuotaStructureCells;\n" +
                "DROP TABLE IF EXISTS ProtoSurveyFamilies;\n" +
                "DROP TABLE IF EXISTS QuotaStructureCellDefinitions;\n" +
                "DROP TABLE IF EXISTS MystLocations;\n" +
                "DROP TABLE IF EXISTS QuotaTargets;\n" +
                "DROP TABLE IF EXISTS CompletionTargetsStructure;\n" +
                "DROP TABLE IF EXISTS CompletionTargets;\n" +
                "DROP TABLE IF EXISTS QuotaProgress;\n" +
                "DROP TABLE IF EXISTS QuotaMatchesNotSynced;\n" +
                "DROP TABLE IF EXISTS CompletionTargetsLocal;\n" +
                "DROP TABLE IF EXISTS QuotaStructureCellDefinitionsText;\n" +
                "DROP TABLE IF EXISTS HighLevelQuotaLocationTargets;\n" +
                "DROP TABLE IF EXISTS MystLocationsGroups;\n" +
                "DROP TABLE IF EXISTS MystLocationsGroupsTargets;\n");
    }

    /**
     * The column is nullable, so rows that already exist get NULL. queryFamiliesByClient filters
     * on ClientID = ?, so those rows are not returned until they are reloaded with a client id.
     */
    private void addClientIdColumn(SQLiteDatabase db){
        String sql="ALTER TABLE ProtoSurveyFamilies ADD COLUMN ClientID BIGINT NULL;";
        db.rawExecSQL(sql);
    }
    /**
     * Existing rows get a NULL OrderIdx. In SQLite, NULL sorts first in ascending order, so
     * queryFamilyTargets lists such families before the numbered ones and then by name.
     */
    private void addOrderIdxColumn(SQLiteDatabase db){
        String sql="ALTER TABLE ProtoSurveyFamilies ADD COLUMN OrderIdx BIGINT NULL;";
        db.rawExecSQL(sql);
    }

    /**
     * This must stay identical to the two group tables in onCreate, which is the only script a new
     * database gets.
     */
    private void createLocationGroupTables(SQLiteDatabase db) {
        String sql =
                "CREATE TABLE IF NOT EXISTS MystLocationsGroups (\n" +
                "    Idx INT NOT NULL,\n" +
                "    LocationID INT NOT NULL\n" +
                "  );\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS MystLocationsGroupsTargets (\n" +
                "    Idx INT NOT NULL,\n" +
                "    TargetId INT NOT NULL,\n" +
                "    Target INT NOT NULL,\n" +
                "    Completes INT NOT NULL\n" +
                "  );\n";
        db.rawExecSQL(sql);
    }


    /**
     * The insert returns -1 when the row is rejected, for example on a duplicate primary key or a
     * NULL in a NOT NULL column. That result becomes an exception, so a bulk load stops at the
     * first bad row instead of silently skipping it, and the open transaction can be rolled back
     * with endTransactionIfOpen.
     */
    public long insertRow(String tableName, String nullColumnHack, ContentValues
            values) {
        long rowId = database.insert(tableName, nullColumnHack, values);
        if (rowId == -1) {
            throw new RuntimeException("There was an exception - go read it in Logcat (facepalm).");
        }
        return rowId;
    }


    /**
     * Distinct structure cells of a client for a survey family.
     */
    public Cursor queryCellsByClientAndFamily(long clientId, long familyId) {
        // Each cell has one definition row per question, answer and family, so the join gives one
        // row per definition. GROUP BY collapses them to distinct cells; for example, a cell with
        // three definitions for the family comes back once. The definitions are matched by cell id
        // only, not by structure id.
        String query = "SELECT s.TypeID, s.QuotaStructureID , sc.GroupIndex, sc.Name, sc.NameMax " +
                "  FROM QuotaStructures s, QuotaStructureCells sc, QuotaStructureCellDefinitions scd " +
                " WHERE s.MystClientID=? AND s.QuotaStructureID=sc.QuotaStructureID AND scd.ProtoSurveyFamilyID=? " +
                " AND scd.QuotaStructureCellID=sc.QuotaStructureCellID " +
                " GROUP BY  s.TypeID, s.QuotaStructureID , sc.GroupIndex, sc.Name, sc.NameMax " +
                "ORDER BY s.QuotaStructureID , sc.GroupIndex ";
        // Ids are bound as text. SQLite applies the INT column's numeric affinity to the bound
        // value in the comparison, so "5" matches a stored 5.
        String[] params =  new String[]{""+clientId, ""+familyId};
        return database.rawQuery(query, params);
    }

    /**
     * Cell targets with synced and not yet synced completion counts, optionally limited to one group
     * and to one question.
     */
    public Cursor queryCompletionProgress(long clientId, long mystLocId, long familyId, Long asGroups, String cell) {
        // Returns one row per cell of the family at the location: the target min and max, the
        // synced count qp.Count (NULL when QuotaProgress has no row), and CountMobile, the number
        // of unsynced matches marked complete ('C'). Matches stored as 'S' are never counted.
        String query = null;
        // With a cell, the definitions table is also joined so the result can be limited to that
        // question. The join repeats each match once per matching definition. For example, 2
        // answers of the question and 3 unsynced matches give 6 joined rows, and COUNT(DISTINCT
        // ...) brings CountMobile back to 3.
        if (cell != null){
            query = "SELECT s.TypeID, sc.GroupIndex, sc.Name qcName, sc.NameMax qcNameMax, ";
            query += " ct.TargetMin Target, ct.TargetMax, qp.Count, COUNT(DISTINCT mns.SurveyInstanceTempID) CountMobile ";
            query += " FROM QuotaStructureCells sc ";
            query += " INNER JOIN QuotaStructures s   ";
            query += "   ON  s.QuotaStructureID=sc.QuotaStructureID AND s.MystClientID = cts.MystClientID ";
            query += "  INNER JOIN  CompletionTargetsStructure cts ";
            query += " INNER JOIN  QuotaTargets ct   ";
            query += "   ON ct.QuotaStructureCellID = sc.QuotaStructureCellID AND ct.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID ";
            query += " INNER JOIN QuotaStructureCellDefinitions scd ";
            query += " ON scd.QuotaStructureID=s.QuotaStructureID AND scd.QuotaStructureCellID = sc.QuotaStructureCellID ";


        } else {
            query = "SELECT s.TypeID, sc.GroupIndex, sc.Name qcName, sc.NameMax qcNameMax, ";
            query += " ct.TargetMin Target, ct.TargetMax, qp.Count, COUNT(mns.SurveyInstanceTempID) CountMobile ";
            query += " FROM QuotaStructureCells sc ";
            query += " INNER JOIN QuotaStructures s   ";
            query += "   ON  s.QuotaStructureID=sc.QuotaStructureID AND s.MystClientID = cts.MystClientID ";
            query += "  INNER JOIN  CompletionTargetsStructure cts ";
            query += " INNER JOIN  QuotaTargets ct  ";
            query += "   ON ct.QuotaStructureCellID = sc.QuotaStructureCellID AND ct.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID ";

        }
        query += " LEFT JOIN  QuotaProgress qp   ";
        query += "   ON ct.MystLocationID = qp.MystLocationID AND sc.QuotaStructureCellID = qp.QuotaStructureCellID  ";
        query += "   AND cts.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID";
        query += " LEFT JOIN QuotaMatchesNotSynced mns ";
        query += "   ON mns.MystLocationID = ct.MystLocationID AND sc.QuotaStructureCellID = mns.QuotaStructureCellID ";
        query += "   AND cts.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND SurveyInstancesCompletionState = 'C' ";
        query += " WHERE cts.MystClientID=? AND ct.MystLocationID=? AND cts.ProtoSurveyFamilyID=? ";

        // Placeholders and parameters are added in the same order: client, location, family, then
        // group if given, then cell if given. The group condition is appended before the cell
        // condition so the two lists stay aligned.
        if (asGroups != null){
            query += " AND  sc.GroupIndex = ? ";
        }
        if (cell != null){
            query += " AND scd.QuestionObjectName=? ";
        }
        // qp.Count is part of the grouping key, but with at most one QuotaProgress row per
        // location, cell and family, grouping by cell id still gives one row per cell.
        query += "GROUP BY sc.QuotaStructureCellID, s.TypeID, sc.GroupIndex, sc.Name, sc.NameMax, ct.TargetMin, ct.TargetMax, qp.Count ";
        query += " ORDER BY  sc.GroupIndex ";
        // ArrayList because the number of bound values varies from three to five, depending on
        // which optional filters are set.
        ArrayList<String> params = new ArrayList<>();
        params.add(""+clientId);
        params.add(""+mystLocId);
        params.add(""+familyId);
        if (asGroups != null) {
            params.add(""+asGroups);
        }
        if (cell != null) {
            params.add(""+cell);
        }
        return database.rawQuery(query, params.toArray(new String[params.size()]));
    }

    /**
     * Same result as the no-cell form of queryCompletionProgress, with the cell id also returned
     * so callers can match rows to cells. CountMobile counts only unsynced complete ('C') matches,
     * and Count is NULL where no synced progress exists.
     */
    public Cursor queryQuotaCellsProgress(long clientId, long locationId, long familyId, boolean cellShowCompletes){
        String query= "SELECT s.TypeID, sc.GroupIndex, sc.QuotaStructureCellID, sc.Name qcName, sc.NameMax qcNameMax, ";
        query += " ct.TargetMin Target, ct.TargetMax, ";
        query += " qp.Count, COUNT(mns.SurveyInstanceTempID) CountMobile ";
        query += " FROM QuotaStructureCells sc ";
        query += " INNER JOIN QuotaStructures s   ";
        query += "   ON  s.QuotaStructureID=sc.QuotaStructureID AND s.MystClientID = cts.MystClientID  ";
        query += "  INNER JOIN  CompletionTargetsStructure cts ";
        query += " INNER JOIN  QuotaTargets ct   ";
        query += "   ON ct.QuotaStructureCellID = sc.QuotaStructureCellID AND ct.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID ";
        query += "  LEFT JOIN  QuotaProgress qp   ";
        query += "   ON ct.MystLocationID = qp.MystLocationID AND sc.QuotaStructureCellID = qp.QuotaStructureCellID  ";
        query += "   AND cts.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID";
        query += " LEFT JOIN QuotaMatchesNotSynced mns ";
        query += "   ON mns.MystLocationID = ct.MystLocationID AND sc.QuotaStructureCellID = mns.QuotaStructureCellID ";
        query += "   AND cts.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND SurveyInstancesCompletionState = 'C' ";
        query += " WHERE cts.MystClientID=? AND ct.MystLocationID=? AND cts.ProtoSurveyFamilyID=? ";
        query += " GROUP BY sc.QuotaStructureCellID, s.TypeID, sc.GroupIndex, sc.Name, " +
                " sc.NameMax, ct.TargetMin, ct.TargetMax, qp.Count ";
        query += " ORDER BY  sc.GroupIndex ";
        ArrayList<String> params = new ArrayList<>();
        params.add(""+clientId);
        params.add(""+locationId);
        params.add(""+familyId);
        return database.rawQuery(query, params.toArray(new String[params.size()]));
    }

    /**
     * Cell definitions of a client's structures; with a non-null cell the question and answer texts
     * are joined as well.
     */
    public Cursor queryCellDefinitions(long clientId, long familyId, String cell){
        // Rows are ordered by group and then by each definition's OrderIndex, so callers get them
        // in display order within each group.
        String query = null;
        ArrayList<String> params = new ArrayList<>();
        params.add(""+clientId);
        params.add(""+familyId);
        // The cell argument is bound to tq.ProtoId, the third placeholder. Texts are matched on
        // question and answer name with no language filter, so each language and localization row
        // for a pair gives its own result row. A definition with no text row is dropped by the
        // inner join.
        if(cell != null){
            params.add(cell);
            query = "SELECT sc.QuotaStructureCellID, s.TypeID, sc.GroupIndex, sc.Name StructureCellName, " +
                    "sc.NameMax StructureCellNameMax, scd.QuestionObjectName, scd.AnswerObjectName, " +
                    "scd.OrderIndex, scd.HorizontalIndex, tq.QuestionText, tq.AnswerText, s.IsHigherLevel  " +
                    " FROM QuotaStructures s, QuotaStructureCells sc, QuotaStructureCellDefinitions scd, " +
                    "QuotaStructureCellDefinitionsText tq " +
                    " WHERE s.MystClientID=? AND s.QuotaStructureID=sc.QuotaStructureID AND s.QuotaStructureID=scd.QuotaStructureID " +
                    "AND scd.ProtoSurveyFamilyID=? " +
                    "AND scd.QuotaStructureCellID=sc.QuotaStructureCellID AND tq.QuestionName = scd.QuestionObjectName " +
                    "AND scd.AnswerObjectName = tq.AnswerName  AND tq.ProtoId=? " +
                    " ORDER BY sc.GroupIndex, scd.OrderIndex ";


        } else {
            // Without a cell no text table is joined, so each definition of the family appears
            // exactly once.
            query = "SELECT sc.QuotaStructureCellID, s.TypeID, sc.GroupIndex, sc.Name StructureCellName, " +
                    " sc.NameMax StructureCellNameMax, scd.QuestionObjectName, scd.AnswerObjectName, " +
                    " scd.OrderIndex, scd.HorizontalIndex, s.IsHigherLevel  " +
                    " FROM QuotaStructures s, QuotaStructureCells sc, QuotaStructureCellDefinitions scd " +
                    " WHERE s.MystClientID=? AND s.QuotaStructureID=sc.QuotaStructureID " +
                    "AND scd.ProtoSurveyFamilyID=? AND scd.QuotaStructureCellID=sc.QuotaStructureCellID " +
                    "AND s.QuotaStructureID=scd.QuotaStructureID " +
                    " ORDER BY sc.GroupIndex, scd.OrderIndex";
        }

        return database.rawQuery(query, params.toArray(new String[params.size()]));
    }

    /**
     * The name is checked against both Name and NameMax, which is why it is bound twice. The
     * members value is compared with ProtoSurveyFamilyName. With null members there is no family
     * filter, and rows come from every family that has a completion target structure for the
     * client.
     */
    public Cursor queryCellTargets(long clientId, long mystLocId, String name, String members) {
        String query ="";
        String[] params=null;
        // Parameter order: name, name, client, location, family name. The members string is only
        // added when the family filter is part of the SQL, so placeholder count and array length
        // match.
        if (members != null) {
            query = "SELECT sc.QuotaStructureCellID, sc.GroupIndex,  scd.QuestionObjectName, " +
                    "scd.AnswerObjectName, ct.TargetMin Target, qp.Count, COUNT(mns.SurveyInstanceTempID) CountMobile ";
            query += " FROM QuotaStructureCells sc ";
            query += " INNER JOIN  QuotaStructureCellDefinitions scd   ";
            query += "   ON sc.QuotaStructureID = scd.QuotaStructureID AND sc.QuotaStructureCellID = scd.QuotaStructureCellID ";
            query += " INNER JOIN  CompletionTargetsStructure cts   ";
            query += "   ON  scd.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID ";
            query += " INNER JOIN  QuotaTargets ct   ";
            query += "   ON sc.QuotaStructureCellID = ct.QuotaStructureCellID AND  scd.ProtoSurveyFamilyID =  ct.ProtoSurveyFamilyID ";
            query += " INNER JOIN ProtoSurveyFamilies psf   ";
            query += "   ON psf.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID ";
            query += " LEFT JOIN  QuotaProgress qp   ";
            query += "   ON ct.MystLocationID = qp.MystLocationID AND scd.QuotaStructureCellID = qp.QuotaStructureCellID  ";
            query += "   AND scd.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID";
            query += " LEFT JOIN QuotaMatchesNotSynced mns ";
            query += "   ON mns.MystLocationID = ct.MystLocationID AND sc.QuotaStructureCellID = mns.QuotaStructureCellID ";
            query += "   AND scd.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND SurveyInstancesCompletionState = 'C' ";
            query += " WHERE (sc.Name = ? or sc.NameMax = ?) AND cts.MystClientID=? AND ct.MystLocationID=? ";
            query += " AND psf.ProtoSurveyFamilyName=? ";
            // One row per cell, question and answer, carrying the cell's target, synced count and
            // unsynced complete matches.
            query += " GROUP BY sc.QuotaStructureCellID, sc.GroupIndex,  scd.QuestionObjectName, scd.AnswerObjectName, " +
                    "ct.TargetMin, qp.Count ";
            params = new String[]{name, name, ""+clientId, ""+mystLocId, members};
        } else {
            query = "SELECT sc.QuotaStructureCellID, sc.GroupIndex,  scd.QuestionObjectName, " +
                    "scd.AnswerObjectName, ct.TargetMin Target, qp.Count, COUNT(mns.SurveyInstanceTempID) CountMobile ";
            query += " FROM QuotaStructureCells sc ";
            query += " INNER JOIN  QuotaStructureCellDefinitions scd   ";
            query += "   ON sc.QuotaStructureID = scd.QuotaStructureID AND sc.QuotaStructureCellID = scd.QuotaStructureCellID ";
            query += " INNER JOIN  CompletionTargetsStructure cts   ";
            query += "   ON  scd.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID ";
            query += " INNER JOIN  QuotaTargets ct   ";
            query += "   ON sc.QuotaStructureCellID = ct.QuotaStructureCellID AND  scd.ProtoSurveyFamilyID =  ct.ProtoSurveyFamilyID ";
            query += " INNER JOIN ProtoSurveyFamilies psf   ";
            query += "   ON psf.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID ";
            query += " LEFT JOIN  QuotaProgress qp   ";
            query += "   ON ct.MystLocationID = qp.MystLocationID AND scd.QuotaStructureCellID = qp.QuotaStructureCellID  ";
            query += " AND scd.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID";
            query += " LEFT JOIN QuotaMatchesNotSynced mns ";
            query += "    ON mns.MystLocationID = ct.MystLocationID AND sc.QuotaStructureCellID = mns.QuotaStructureCellID ";
            query += "     AND scd.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND SurveyInstancesCompletionState = 'C' ";
            query += " WHERE (sc.Name = ? or sc.NameMax = ?) AND cts.MystClientID=? AND ct.MystLocationID=? ";
            query += " GROUP BY sc.QuotaStructureCellID, sc.GroupIndex,  scd.QuestionObjectName, scd.AnswerObjectName, " +
                    "ct.TargetMin, qp.Count ";
            // Same query without the family name condition, so four parameters instead of five.
            params = new String[]{name, name, ""+clientId, ""+mystLocId};
        }
        return database.rawQuery(query, params);
    }

    /**
     * A null familyId is bound as the text "null", which equals no numeric family id, so such a
     * call returns no rows.
     */
    public Cursor queryStructuresByGroup(long clientId, Long familyId, long group) {
        // Limited to one group index; GROUP BY collapses the per-definition rows into one row per
        // structure and cell name pair.
        String query = "SELECT s.QuotaStructureID, sc.Name, sc.NameMax " +
                "  FROM QuotaStructures s, QuotaStructureCells sc, QuotaStructureCellDefinitions scd " +
                " WHERE s.MystClientID=? AND s.QuotaStructureID=sc.QuotaStructureID AND scd.ProtoSurveyFamilyID=? " +
                " AND scd.QuotaStructureCellID=sc.QuotaStructureCellID AND sc.GroupIndex=? " +
                " GROUP BY  s.QuotaStructureID, sc.GroupIndex, sc.Name, " +
                " sc.NameMax " +
                " ORDER BY s.QuotaStructureID , sc.GroupIndex ";
        String[] params =  new String[]{""+clientId, ""+familyId, ""+group};

        return database.rawQuery(query, params);
    }

    /**
     * Completion targets per survey family at a location, optionally limited to one family.
     */
    public Cursor queryFamilyTargets(long clientId, Long familyId, String locationId){
        String qry;
        String [] params;
        // With a family id the result has at most one target per group row. Without one, every
        // family target of the client at that location is returned.
        if (familyId != null) {

            qry = " SELECT psf.ProtoSurveyFamilyName, ct.Target, ct.CountCompletedMe, ct.CountCompletedOveral, ct.CountCompletesByMeProject, " +
                    " ctlo.countInMobi, ctlo2.countInMobiSuspended, lgt.Target hlTarget, lgt.Completes hlCompletes" +
                    " FROM CompletionTargetsStructure cts ";
            qry += "   INNER JOIN  CompletionTargets ct ON cts.TargetID = ct.TargetID ";
            qry += "   INNER JOIN  ProtoSurveyFamilies psf ON cts.ProtoSurveyFamilyID = psf.ProtoSurveyFamilyID ";
            // The location filter sits inside each subquery, so only this location's local rows
            // are counted. The counts are grouped per target, which keeps them from being
            // multiplied by the other joins.
            qry += "  LEFT JOIN (SELECT ctl.MystLocationID, ctl.TargetID, COUNT(ctl.SurveyInstanceTempID) countInMobi " +
                    "               FROM CompletionTargetsLocal ctl ";
            qry += "               WHERE  ctl.MystLocationID= ? AND ctl.SurveyInstancesCompletionState = 'C' ";
            qry += "  GROUP BY ctl.MystLocationID, ctl.TargetID ) ctlo ON ctlo.TargetID = ct.TargetID AND  ct.MystLocationID = ctlo.MystLocationID ";
            qry += "  LEFT JOIN (SELECT ctl.MystLocationID, ctl.TargetID, COUNT(ctl.SurveyInstanceTempID) countInMobiSuspended " +
                    "               FROM CompletionTargetsLocal ctl ";
            qry += "               WHERE  ctl.MystLocationID= ?  AND ctl.SurveyInstancesCompletionState = 'S' " +
                    "GROUP BY ctl.MystLocationID, ctl.TargetID) ctlo2 ON ctlo2.TargetID = ct.TargetID AND  ct.MystLocationID = ctlo2.MystLocationID ";
            // A location listed in two groups joins twice, so its target appears once per group,
            // each with that group's target and completes.
            qry += "  LEFT JOIN MystLocationsGroups lg ON lg.LocationID = ct.MystLocationID ";
            qry += "  LEFT JOIN MystLocationsGroupsTargets lgt ON lg.Idx = lgt.Idx AND lgt.TargetId = ct.TargetID ";

            qry += " WHERE cts.MystClientID = ?  AND ct.MystLocationID = ? ";
            qry += " AND cts.ProtoSurveyFamilyID = ? ";
            qry += " ORDER BY psf.OrderIdx, psf.ProtoSurveyFamilyName ";

            // The two subquery placeholders come before the WHERE placeholders in the SQL, so the
            // array starts with the location id twice, then client, location and family.
            params = new String[]{"" + locationId, "" + locationId, "" + clientId, "" + locationId, "" + familyId};
        } else {
            qry = " SELECT psf.ProtoSurveyFamilyName, ct.Target, ct.CountCompletedMe, ct.CountCompletedOveral, ct.CountCompletesByMeProject, " +
                    " ctlo.countInMobi, ctlo2.countInMobiSuspended, lgt.Target hlTarget, lgt.Completes hlCompletes" +
                    " FROM CompletionTargetsStructure cts ";
            qry += "   INNER JOIN  CompletionTargets ct ON cts.TargetID = ct.TargetID ";
            qry += "   INNER JOIN  ProtoSurveyFamilies psf ON cts.ProtoSurveyFamilyID = psf.ProtoSurveyFamilyID ";
            qry += "  LEFT JOIN (SELECT ctl.MystLocationID, ctl.TargetID, COUNT(ctl.SurveyInstanceTempID) countInMobi " +
                    "               FROM CompletionTargetsLocal ctl ";
            qry += "               WHERE  ctl.MystLocationID= ? AND ctl.SurveyInstancesCompletionState = 'C' ";
            qry += "  GROUP BY ctl.MystLocationID, ctl.TargetID ) ctlo ON ctlo.TargetID = ct.TargetID AND  ct.MystLocationID = ctlo.MystLocationID ";
            qry += "  LEFT JOIN (SELECT ctl.MystLocationID, ctl.TargetID, COUNT(ctl.SurveyInstanceTempID) countInMobiSuspended " +
                    "               FROM CompletionTargetsLocal ctl ";
            qry += "               WHERE  ctl.MystLocationID= ?  AND ctl.SurveyInstancesCompletionState = 'S' " +
                    "GROUP BY ctl.MystLocationID, ctl.TargetID) ctlo2 ON ctlo2.TargetID = ct.TargetID AND  ct.MystLocationID = ctlo2.MystLocationID ";
            qry += "  LEFT JOIN MystLocationsGroups lg ON lg.LocationID = ct.MystLocationID ";
            qry += "  LEFT JOIN MystLocationsGroupsTargets lgt ON lg.Idx = lgt.Idx AND lgt.TargetId = ct.TargetID ";

            qry += " WHERE cts.MystClientID = ?  AND ct.MystLocationID = ? ";
            qry += " ORDER BY psf.OrderIdx, psf.ProtoSurveyFamilyName ";

            // Same parameters without the trailing family id, matching the SQL that omits that
            // condition.
            params = new String[]{"" + locationId, "" + locationId, "" + clientId, "" + locationId};
        }
        return database.rawQuery(qry, params);
    }

    /**
     * Quota cell targets with completed and not yet synced counts, for the location alone or
     * summed over its location group.
     */
    public Cursor queryQuotaProgress(long clientId, Long familyId, String mystLocId, Boolean considerLevel) {
        String qry;
        String[] params;
        // Group mode: lg finds the groups of the given location, lg2 expands them to every member
        // location, and each member's targets and synced counts are summed per cell. Unsynced
        // matches are only read for the given location. For example, members A (given) and B with
        // counts 4 and 6 and 2 unsynced at A give CountCompleted 10 and CountInMobi 2.
        if (considerLevel) {
            //considering location level (local or group)
            qry  = "SELECT qt.QuotaStructureCellID, qt.TargetMin, qt.TargetMax, sum(ifnull(qp.Count, 0))  CountCompleted, sum( mns.CountInMobi ) CountInMobi" +
                    " FROM QuotaStructures s   ";
            qry += "   INNER JOIN  QuotaStructureCells sc ON s.QuotaStructureID=sc.QuotaStructureID  ";
            // lg is joined on the given location only, so a location that belongs to no group gets
            // no rows at all in this mode.
            qry += " INNER JOIN  MystLocationsGroups lg ON lg.LocationID = ? " +
                    " INNER JOIN  MystLocationsGroups lg2 ON lg.Idx = lg2.Idx   ";
            qry += "   INNER JOIN  QuotaTargets qt ON sc.QuotaStructureCellID = qt.QuotaStructureCellID AND qt.MystLocationID =  lg2.LocationID  ";
            qry += "   LEFT JOIN  QuotaProgress qp ON sc.QuotaStructureCellID =  qp.QuotaStructureCellID AND " +
                    " qt.MystLocationID = qp.MystLocationID AND qt.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID  ";
            qry += " LEFT JOIN (SELECT ProtoSurveyFamilyID, MystLocationID, QuotaStructureCellID, " +
                    "COUNT(SurveyInstanceTempID) CountInMobi " +
                    "              FROM QuotaMatchesNotSynced " +
                    " WHERE SurveyInstancesCompletionState = 'C' AND MystLocationID = ? AND ProtoSurveyFamilyID = ? " +
                    "                  GROUP BY ProtoSurveyFamilyID, MystLocationID, QuotaStructureCellID) mns " +
                    "       ON qt.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND qt.MystLocationID = mns.MystLocationID " +
                    "AND qt.QuotaStructureCellID = mns.QuotaStructureCellID ";
            qry += " WHERE s.MystClientID=? AND qt.ProtoSurveyFamilyID = ?";
            // Rows are grouped by cell and target values. If member locations have different
            // targets for the same cell, that cell comes back once per distinct target pair, each
            // with its own sum.
            qry += " GROUP BY qt.QuotaStructureCellID, qt.TargetMin, qt.TargetMax ";
            // Order: the location for lg, location and family for the unsynced subquery, then
            // client and family for the WHERE clause.
            params = new String[]{"" + mystLocId, "" + mystLocId, "" + familyId,
                    "" + clientId,   "" + familyId};
        } else {
            // Single location: CountCompleted uses ifnull and so is never NULL, but CountInMobi
            // stays NULL when the location has no unsynced complete matches for the cell.
            qry  = "SELECT qt.QuotaStructureCellID, qt.TargetMin, qt.TargetMax, ifnull(qp.Count, 0)  CountCompleted, mns.CountInMobi " +
                    " FROM QuotaStructures s   ";
            qry += "   INNER JOIN  QuotaStructureCells sc ON s.QuotaStructureID=sc.QuotaStructureID   ";
            qry += "   INNER JOIN  QuotaTargets qt ON sc.QuotaStructureCellID = qt.QuotaStructureCellID  ";
            qry += "   LEFT JOIN  QuotaProgress qp ON sc.QuotaStructureCellID =  qp. QuotaStructureCellID" +
                    " AND  qt.MystLocationID = qp.MystLocationID AND qt.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID  ";
            qry += " LEFT JOIN (SELECT ProtoSurveyFamilyID, MystLocationID, QuotaStructureCellID, COUNT(SurveyInstanceTempID) CountInMobi " +
                    "              FROM QuotaMatchesNotSynced " +
                    " WHERE SurveyInstancesCompletionState = 'C' AND MystLocationID = ? AND ProtoSurveyFamilyID = ? " +
                    "                  GROUP BY ProtoSurveyFamilyID, MystLocationID, QuotaStructureCellID) mns " +
                    "       ON qt.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND qt.MystLocationID = mns.MystLocationID AND qt.QuotaStructureCellID = mns.QuotaStructureCellID ";
            qry += " WHERE s.MystClientID=? AND qt.MystLocationID = ? AND qt.ProtoSurveyFamilyID = ? ";
            // The subquery's two placeholders come first, then client, location and family from
            // the WHERE clause.
            params = new String[]{"" + mystLocId, "" + familyId,
                    "" + clientId, "" + mystLocId, "" + familyId};
        }

        return database.rawQuery(qry, params);
    }

    /**
     * Per group containing the given question, the number of distinct questions defined in that group's cell.
     */
    public Cursor queryGroupQuestionCounts(String question, long familyId) {
        // The subquery picks, per group that contains the question for the family, the highest
        // cell id holding it. The outer query counts the distinct questions defined on that one
        // cell. For example, if cells 10 and 12 of group 1 both have question Q and cell 12 also
        // has R, the result is group 1 with q_count 2.
        String qry = "SELECT c.GroupIndex, count( distinct cnt.QuestionObjectName) q_count " +
                "FROM ( " +
                "           SELECT MAX( cd.QuotaStructureCellID ) maxCellID, c.GroupIndex " +
                "            FROM QuotaStructureCellDefinitions cd " +
                "              INNER JOIN QuotaStructureCells c " +
                "                 ON c.QuotaStructureCellID = cd.QuotaStructureCellID " +
                "            WHERE cd.QuestionObjectName = ? and  cd.ProtoSurveyFamilyID=? " +
                "           GROUP BY c.GroupIndex " +
                "     ) cd " +
                "    INNER JOIN QuotaStructureCells c " +
                "       ON c.QuotaStructureCellID = cd.maxCellID AND c.GroupIndex = cd.GroupIndex " +
                "    INNER JOIN QuotaStructureCellDefinitions cnt " +
                "       ON cnt.QuotaStructureCellID = c.QuotaStructureCellID and  ProtoSurveyFamilyID=? " +
                "  group by c.GroupIndex ";

        // familyId is bound twice, once in the subquery and once in the outer join.
        return database.rawQuery(qry, new String[]{question, ""+familyId, ""+familyId});
    }

    /**
     * Starts a transaction on the shared handle. It has to be closed by commitTransaction to keep
     * the changes, or by endTransactionIfOpen to discard them.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Together with deleteCells and deleteQuotaStructures this clears one structure before it is
     * reloaded. The inserts go through insertRow, so leftover rows with the same key would make
     * the reload throw.
     */
    public void deleteCellDefinitions(long quotaStructureId) {
        String where = "QuotaStructureID = ?";
        database.delete("QuotaStructureCellDefinitions", where, new String[]{""+quotaStructureId});

    }

    /**
     * The primary key covers structure, cell, question, answer and family; inserting the same
     * combination twice throws through insertRow.
     */
    public void insertCellDefinition(long quotaStructureId, long structureCellId, CellDefinition cd) {
        ContentValues values = new ContentValues();
        values.put("QuotaStructureID", quotaStructureId);
        values.put("QuotaStructureCellID", structureCellId);
        values.put("QuestionObjectName", cd.questionName);
        values.put("AnswerObjectName", cd.answerName);
        values.put("OrderIndex", cd.orderIndex);
        values.put("ProtoSurveyFamilyID", cd.familyId);
        values.put("HorizontalIndex", cd.horizontalIndex);

        insertRow("QuotaStructureCellDefinitions", null, values);
    }

    /**
     * Cell ids are unique only together with the structure id, so the same cell id can exist under
     * two structures.
     */
    public void insertCellStructure(long quotaStructureId, CellStructure cellStrucure) {
        ContentValues values = new ContentValues();
        values.put("QuotaStructureID", quotaStructureId);
        values.put("QuotaStructureCellID", cellStrucure.cellId);
        values.put("Name", cellStrucure.name);
        values.put("NameMax", cellStrucure.nameMax);
        values.put("GroupIndex", cellStrucure.groupIndex);
        insertRow("QuotaStructureCells", null, values);
    }

    /**
     * TargetID is the primary key, so the table must be emptied with deleteTargetsStructure before
     * a full reload.
     */
    public void insertTargetsStructure(CompTargetsDef t) {
        ContentValues values = new ContentValues();
        values.put("TargetID", t.id);
        values.put("MystClientID", t.clientId);
        values.put("TargetName", t.name);
        values.put("ProtoSurveyFamilyID", t.familyId);
        insertRow("CompletionTargetsStructure", null, values);
    }

    /**
     * One row per location and target; a repeated pair makes insertRow throw.
     */
    public void insertCompletionTarget(CompletionTarget t) {
        ContentValues values = new ContentValues();
        values.put("MystLocationID", t.locationId);
        values.put("TargetID", t.targetId);
        values.put("Target", t.target);
        values.put("CountCompletedMe", t.countCompletedMe);
        values.put("CountCompletedOveral", t.countCompletedOveral);
        values.put("CountCompletesByMeProject", t.countCompletedByMeProject);
        insertRow("CompletionTargets", null, values);
    }

    /**
     * This table has no primary key, so repeated loads add duplicates unless deleteGroupTargets
     * runs first. A duplicate would repeat rows in queryFamilyTargets and
     * queryGroupTargetProgress.
     */
    public void insertGroupTarget(LocationGroupTarget t) {
        ContentValues values = new ContentValues();
        values.put("Idx", t.idx);
        values.put("TargetId", t.targetId);
        values.put("Target", t.target);
        values.put("Completes", t.completes);
        insertRow("MystLocationsGroupsTargets", null, values);
    }

    /**
     * The key includes language and localization, so one question and answer pair can hold a text
     * per language.
     */
    public void insertDefinitionText(ObjectsFullText t) {
        ContentValues values = new ContentValues();
        values.put("ProtoId", t.protoId);
        values.put("Language", t.language);
        values.put("Localization", t.localization);
        values.put("QuestionName", t.qustionName);
        values.put("AnswerName", t.answerName);
        values.put("QuestionText", t.questionText);
        values.put("AnswerText", t.answerText);
        insertRow("QuotaStructureCellDefinitionsText", null, values);
    }

    public void insertQuotaStructure(QuotaDefinition q) {
        ContentValues values = new ContentValues();
        values.put("QuotaStructureID", q.id);
        values.put("MystClientID", q.clientId);
        // The type is stored as its string form in the CHAR(1) TypeID column, which the cell
        // queries return as s.TypeID.
        values.put("TypeID", "" + q.type);
        values.put("IsHigherLevel", q.hlq);
        insertRow("QuotaStructures", null, values);
    }

    /**
     * ClientID is what queryFamiliesByClient filters on, and OrderIdx sets the order used by
     * queryFamilyTargets.
     */
    public void insertFamily(QuotaFamilie f) {
        ContentValues values = new ContentValues();
        values.put("ClientID", f.clientId);
        values.put("ProtoSurveyFamilyID", f.id);
        values.put("ProtoSurveyFamilyName", f.name);
        values.put("OrderIdx", f.orderIdx);
        insertRow("ProtoSurveyFamilies", null, values);
    }

    /**
     * Uses insertRow, so an instance id already in the table makes this throw, unlike
     * insertLocalCompletion, which replaces the row.
     */
    public void insertLocalInstance(QuotaSuspendedInstance s) {
        ContentValues values = new ContentValues();
        values.put("SurveyInstanceTempID", s.instanceId);
        values.put("MystLocationID", s.mystLocationId);
        values.put("SurveyInstancesCompletionState", s.state);
        values.put("TargetID", s.targetId);
        insertRow("CompletionTargetsLocal", null, values);
    }

    /**
     * Stores the synced count per location, cell and family; the progress queries read it through
     * LEFT JOINs and treat a missing row as no count.
     */
    public void insertQuotaProgress(QuotaTarget t) {
        ContentValues values = new ContentValues();
        values.put("MystLocationID", t.locationId);
        values.put("QuotaStructureCellID", t.cellId);
        values.put("ProtoSurveyFamilyID", t.familyId);
        values.put("Count", t.count);
        insertRow("QuotaProgress", null, values);
    }

    /**
     * Quota targets are per location, so queryQuotaProgress in group mode can read a different
     * target for each member location.
     */
    public void insertQuotaTarget(QuotaTargetDefnition t) {
        ContentValues values = new ContentValues();
        values.put("MystLocationID", t.locationId);
        values.put("QuotaStructureCellID", t.cellId);
        values.put("ProtoSurveyFamilyID", t.familyId);
        values.put("TargetMin", t.targetMin);
        values.put("TargetMax", t.targetMax);
        insertRow("QuotaTargets", null, values);

    }

    /**
     * Removes every cell match of one instance. This has to run before the instance's matches are
     * stored again, because the key is instance plus cell and insertRow throws on a repeat.
     */
    public void deleteMatchesNotSynced(String surveyInstanceTempId){
        String where = "SurveyInstanceTempID = ?";
        database.delete("QuotaMatchesNotSynced", where, new String[]{""+surveyInstanceTempId});
    }
    /**
     * The state is 'C' when complete and 'S' otherwise, and the progress queries count only 'C'.
     * Location and family ids arrive as strings; the BIGINT columns' affinity stores numeric text
     * as integers, so the numeric joins still match.
     */
    public void insertMatchNotSynced(String surveyInstanceTempId, String locationId, Long quotaSetId, String propuestResId, boolean isComplete) {
        ContentValues values = new ContentValues();
        values.put("SurveyInstanceTempID", surveyInstanceTempId);
        values.put("MystLocationID", locationId);
        values.put("QuotaStructureCellID", quotaSetId);
        values.put("ProtoSurveyFamilyID", propuestResId);
        values.put("SurveyInstancesCompletionState", (isComplete?"C":"S"));
        insertRow("QuotaMatchesNotSynced", null, values);
    }

    /**
     * Stores a local completion for the target of the client's survey family; does nothing if
     * no such target exists.
     */
    public void insertLocalCompletion(String instanceTempId, String mystClientId, String propuestResId, String mystLocId, boolean isComplete) {

        Cursor cursor = database.query("CompletionTargetsStructure", new String[]{"TargetID"}, "" +
                        "MystClientID = ? AND ProtoSurveyFamilyID = ? ",
                new String[]{mystClientId, propuestResId}, null, null, null);
        if(cursor.moveToNext()) {
            int targetIdIndex = cursor.getColumnIndex("TargetID");
            long targetId = cursor.getLong(targetIdIndex);
            // The cursor is closed before the insert on this branch and in the else branch, so it
            // is released whether or not a target was found.
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("SurveyInstanceTempID", instanceTempId);
            values.put("MystLocationID", mystLocId);
            values.put("SurveyInstancesCompletionState", (isComplete ? "C" : "S"));
            values.put("TargetID", targetId);
            insertOrReplace("CompletionTargetsLocal", null, values);
        }
        else {
            cursor.close();
        }
    }

    /**
     * Convenience INSERT OR REPLACE wrapper.
     * @return The new row id
     */
    public long insertOrReplace(String tableName, String nullColumnHack, ContentValues
            values) {
        long rowId = database.insertWithOnConflict(tableName, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId == -1) {
            throw new RuntimeException("There was an exception - go read it in Logcat (facepalm).");
        }
        return rowId;
    }

    /**
     * Target and progress of the family's completion target; with asOneTarget the local
     * completions are added to the progress.
     */
    public Cursor queryTargetProgress(long clientId, long locationId, long familyId, boolean asOneTarget) {
        String query = "";

        if(asOneTarget) {
            // The LEFT JOIN keeps the target when there are no local rows, and COUNT of the NULL
            // column is then 0. For example, an overall count of 40 with 3 local 'C' rows gives
            // Progress 43, and with none gives 40.
            query += " SELECT ct.target, (ct.CountCompletedOveral + COUNT(SurveyInstanceTempID)) Progress ";
            query += " FROM CompletionTargetsStructure cts ";
            query += " INNER JOIN CompletionTargets ct ON cts.TargetID=ct.TargetID ";
            query += " LEFT JOIN  CompletionTargetsLocal ctl ";
            query += "      ON ct.MystLocationID = ctl.MystLocationID AND ct.TargetID = ctl.TargetID " +
                    "AND ctl.SurveyInstancesCompletionState = 'C' ";
            query += " WHERE cts.MystClientID=? AND ct.MystLocationID=? AND cts.ProtoSurveyFamilyID=? ";
            query += " GROUP BY ct.TargetID, ct.target, ct.CountCompletedOveral ";
        }
        else
        {
            // Without asOneTarget only the synced overall count is returned, and local completions
            // are ignored.
            query += " SELECT ct.Target, ct.CountCompletedOveral Progress ";
            query += " FROM CompletionTargetsStructure cts ";
            query += " INNER JOIN CompletionTargets ct ON cts.TargetID=ct.TargetID ";
            query += " WHERE cts.MystClientID=? AND ct.MystLocationID=? AND cts.ProtoSurveyFamilyID=? ";


        }
        // Both branches use the same three placeholders in the same order, so one array serves
        // either query.
        String[] params = new String[]{""+clientId, ""+locationId, ""+familyId};
        return database.rawQuery(query, params);
    }

    /**
     * setTransactionSuccessful has to come before endTransaction. Ending without it rolls back
     * everything written since beginTransaction.
     */
    public void commitTransaction() {
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void deleteCells(long quotaStructureId) {
        String where = "QuotaStructureID = ?";
        database.delete("QuotaStructureCells", where, new String[]{""+quotaStructureId});
    }

    /**
     * There is no primary key, so the same group and location can be stored twice. In
     * queryQuotaProgress the lg2 join would then count that location twice. For example, its count
     * of 4 would add 8 to the group sum, so each pair should be inserted once.
     */
    public void insertLocationGroup(long group, long mystLocId) {
        ContentValues values = new ContentValues();
        values.put("Idx", group);
        values.put("LocationID", mystLocId);
        insertRow("MystLocationsGroups", null, values);
    }

    /**
     * Updates every row of QuotaSettings, which holds only the row seeded by onCreate. If that row
     * were missing nothing would be written.
     */
    public void updateVersion(String version) {
        ContentValues values = new ContentValues();
        values.put("version", version);
        database.update("QuotaSettings", values, null, null);
    }

    /**
     * Progress for the group target of the location's group. With asOneTarget, local complete rows
     * from every location in the group are added to the group's Completes. For example, Completes
     * 60 plus 1 and 2 local rows at two member locations gives 63.
     */
    public Cursor queryGroupTargetProgress(long clientId, long locationId, long familyId, boolean asOneTarget) {
        String query = "";
        String[] params;
        if(asOneTarget) {
            query += " SELECT lgt.Target, lgt.Completes + COUNT(ctl.SurveyInstanceTempID) Progress ";
            // lg is cross-joined and then limited by lg.LocationID in the WHERE clause, so a
            // location in no group returns no rows.
            query += " FROM CompletionTargetsStructure cts INNER JOIN MystLocationsGroups lg ";
            query += " INNER JOIN MystLocationsGroupsTargets lgt ON lg.Idx = lgt.Idx AND lgt.TargetId =" +
                    " cts.TargetID ";
            // lg2 widens the local count from the given location to every location sharing its
            // group index.
            query += " LEFT JOIN MystLocationsGroups lg2 ON lg.Idx = lg2.Idx ";
            query += " LEFT JOIN CompletionTargetsLocal ctl ON lg2.LocationID = ctl.MystLocationID AND " +
                    "ctl.TargetID=cts.TargetID AND ctl.SurveyInstancesCompletionState = 'C' ";
            query += " WHERE lg.LocationID=? AND cts.MystClientID=? AND cts.ProtoSurveyFamilyID =? " +
                    "   GROUP BY lgt.Target, lgt.Completes ";
            params = new String[]{""+locationId, ""+clientId, ""+familyId};
        }
        else
        {
            // Without asOneTarget only the downloaded group completes are returned.
            query += " SELECT lgt.Target, lgt.Completes Progress ";
            query += " FROM CompletionTargetsStructure cts INNER JOIN MystLocationsGroups lg ";
            query += " INNER JOIN MystLocationsGroupsTargets lgt ON lg.Idx = lgt.Idx AND lgt.TargetId =" +
                    " cts.TargetID ";
            query += " WHERE lg.LocationID=? AND cts.MystClientID=? AND cts.ProtoSurveyFamilyID =? ";
            params = new String[]{""+locationId, ""+clientId, ""+familyId};
        }

        return database.rawQuery(query, params);
    }

    /**
     * Clears the local rows of every location and both states, 'C' and 'S'.
     */
    public void deleteLocalCompletions() {
        database.delete("CompletionTargetsLocal", null, null);
    }

    public void deleteQuotaStructures(long quotaStructureId) {
        String where = "QuotaStructureID = ?";
        database.delete("QuotaStructures", where, new String[]{""+quotaStructureId});

    }

    /**
     * Only families stored with this ClientID are returned; rows with a NULL ClientID never match.
     */
    public Cursor queryFamiliesByClient(long clientId) {
        String qry1 = " SELECT psf.ProtoSurveyFamilyID, psf.ProtoSurveyFamilyName ";
        qry1 += " FROM  ProtoSurveyFamilies psf ";
        qry1 += " WHERE psf.ClientID=? ";
        String[] params = new String[] { ""+clientId };
        return database.rawQuery(qry1, params );
    }

    /**
     * Full-table clear for a reload; like the other delete-all methods it gives no row count back
     * to the caller.
     */
    public void deleteCompletionTargets() {
        database.delete("CompletionTargets", null, null);
    }

    /**
     * One row per structure of the client, so the caller gets as many flags as the client has
     * structures, or none when there are no structures.
     */
    public Cursor queryHigherLevelFlags(long clientId) {
        String qry1 = " SELECT s.IsHigherLevel ";
        qry1 += " FROM  QuotaStructures s ";
        qry1 += " WHERE s.MystClientID=? ";
        String[] params = new String[] { ""+clientId };
        return database.rawQuery(qry1, params );
    }

    /**
     * Emptying the target structures also drops what insertLocalCompletion needs to find a
     * TargetID, so local completions are skipped until the table is reloaded.
     */
    public void deleteTargetsStructure() {
        database.delete("CompletionTargetsStructure", null, null);
    }

    /**
     * Removes every group membership, after which the group modes of queryQuotaProgress and
     * queryGroupTargetProgress return no rows.
     */
    public void deleteLocationGroups() {
        database.delete("MystLocationsGroups", null, null);
    }

    public void deleteFamilies() {
        database.delete("ProtoSurveyFamilies", null, null);
    }

    /**
     * Drops every unsynced match, so CountMobile and CountInMobi fall to zero or NULL in all
     * progress queries.
     */
    public void deleteAllMatches() {
        database.delete("QuotaMatchesNotSynced", null, null);
    }

    public void deleteQuotaProgress() {
        database.delete("QuotaProgress", null, null);
    }

    public void deleteDefinitionTexts() {
        database.delete("QuotaStructureCellDefinitionsText", null, null);
    }

    public void deleteQuotaTargets() {
        database.delete("QuotaTargets", null, null);
    }

    public void deleteGroupTargets() {
        database.delete("MystLocationsGroupsTargets", null, null);
    }

    /**
     * Returns every stored structure id, or an empty list when the table is empty.
     */
    public List<Long> listStructureIds() {
        Cursor cursor = database.query("QuotaStructures", new String[]{"QuotaStructureID"}, null, null, null, null, null);
        ArrayList<Long> ids = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The column index is looked up for each row; it is the same on every pass because
                // the projection has a single column.
                int idIndex = cursor.getColumnIndex("QuotaStructureID");
                long id = cursor.getLong(idIndex);
                ids.add(id);
            }
            cursor.close();
        }
        return ids;
    }


    /**
     * Depends on the row seeded by onCreate. The empty string from that seed is returned as null,
     * so a database that has never been loaded reports no version.
     */
    public String readVersion() {
        Cursor cursor = database.query("QuotaSettings", new String[]{"version"}, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            String version = cursor.getString(0);
            cursor.close();
            // A NULL stored through updateVersion(null) is returned by getString as null and so
            // also ends up as null.
            if ("".equals(version)) {
                return null;
            }
            return version;
        }
        return null;
    }

    /**
     * Ends an open transaction without marking it successful, which rolls back its changes. After
     * commitTransaction no transaction is open, so this does nothing.
     */
    public void endTransactionIfOpen() {
        if(database.inTransaction()) {
            database.endTransaction();
        }
    }
}
