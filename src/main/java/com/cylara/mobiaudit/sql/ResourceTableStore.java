/*
 * Stores dataset rows in an SQLCipher table named by the resource GUID and tracks each row's sync
 * state in the mobiauditDatasetStatus column. Inserts are marked 'I'. Updates turn any row not in
 * 'I' into 'U'. Deletes turn 'I' rows into 'T' and other rows into 'D'. Reads, updates and deletes
 * turn a JSON filter into a WHERE clause with SqlTranslator and always add a condition that hides
 * 'D' and 'T' rows. Updates also stamp a per-column change time, and exportChanges writes out the
 * 'I', 'U' and 'D' rows in the layout that getColumnSignature describes.
 */
package com.cylara.mobiaudit.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.files.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.sqlcipher.database.DatabaseObjectNotClosedException;
import net.sqlcipher.database.SQLiteCursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceTableStore {
  /**
   * Formats change-time columns as UTC text; it is static, so every instance shares it, and each
   * constructor call sets its time zone to UTC again.
   */
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

  public ResourceTableStore(RawDataOpenHelper databaseProvider){
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    this.databaseProvider = databaseProvider;
  }

  /**
   * Supplies the readable and writable database handles used by the query and write methods.
   */
  private RawDataOpenHelper databaseProvider;

  /**
   * Doubles each double quote so a name can sit inside a double-quoted SQL identifier, e.g. a"b
   * becomes a""b.
   */
  private  String escapeQuotes(String source){
    return source.replace("\"", "\"\"");
  }

  /**
   * Stores one JSON value under the column name, which is escaped and passed through
   * StringUtils.quote when quote is true. Only strings, numeric boxes and booleans are accepted,
   * so a nested JSON object or array throws DatasetValueException; the callers handle JSON null
   * before calling this.
   */
  private void putValue(ContentValues values, String columnName, Object value, boolean quote) {
    if (quote) {
      columnName = StringUtils.quote(escapeQuotes(columnName));
    }
    if (value instanceof String) {
      values.put(columnName, (String) value);
    } else if (value instanceof Byte) {
      values.put(columnName, (Byte) value);
    } else if (value instanceof Short) {
      values.put(columnName, (Short) value);
    } else if (value instanceof Integer) {
      values.put(columnName, (Integer) value);
    } else if (value instanceof Long) {
      values.put(columnName, (Long) value);
    } else if (value instanceof Float) {
      values.put(columnName, (Float) value);
    } else if (value instanceof Double) {
      values.put(columnName, (Double) value);
    } else if (value instanceof Boolean) {
      values.put(columnName, (Boolean) value);
    }
    else {
      throw new DatasetValueException("Value type not supported!");
    }
  }

  /**
   * Requires an exact, case-sensitive name match, unlike hasColumn; one unknown key aborts the
   * whole row.
   */
  private void checkColumnExists(List<RawDataSetColumn> columns, String columnName) {
    boolean found = false;
    for (RawDataSetColumn item : columns) {
      if (item.getName().equals(columnName)) {
        found = true;
        break;
      }
    }
    if (!found) {
      throw new DatasetValueException("Invalid values - column name does not exist! " + columnName);
    }
  }

  /**
   * Converts one JSON object into column values, rejecting keys that are not in columns and
   * mapping JSON null to SQL NULL under the same key that putValue would use.
   */
  private ContentValues buildValues(List<RawDataSetColumn> columns, JSONObject json, boolean quote)
          throws JSONException {
    ContentValues cv = new ContentValues();
    for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
      String key = iter.next();
      checkColumnExists(columns, key);
      if (json.isNull(key)) {
        cv.put(quote ? StringUtils.quote(escapeQuotes(key)) : key, (String) null);
      } else {
        putValue(cv, key, json.get(key), quote);
      }
    }
    return cv;
  }


  /**
   * Does the same conversion as buildValues with quoting forced on, but checks no keys against a
   * column list; only benchmarkInsert uses it.
   */
  private ContentValues jsonToValues(JSONObject row) throws JSONException {
    ContentValues cv = new ContentValues();
    for (Iterator<String> iter = row.keys(); iter.hasNext(); ) {
      String key = iter.next();
        if (row.isNull(key)) {
          cv.put(StringUtils.quote(escapeQuotes(key)), (String) null);
        } else {
          putValue(cv, key, row.get(key), true);
        }
    }
    return cv;
  }


  /**
   * Parses values as a JSON array of rows and inserts them all in one transaction, so if
   * insertOrThrow throws on any row, the finally block ends the transaction without success and
   * every row is rolled back.
   */
  public void insertRecords(Resource resource, String values) {

    ArrayList<RawDataSetColumn> columns = resource.getColumns();

    // Removing RecordID first makes positional array rows start at the first other column, and
    // makes buildValues reject RecordID as a key in object rows.
    for (RawDataSetColumn column : columns) {
      if (column.getName().equals("RecordID")) {
        columns.remove(column);
        break;
      }
    }

    ArrayList<ContentValues> rows = parseJsonRows(columns, values);

    SQLiteDatabase db = databaseProvider.openWritable();
    try {
      db.beginTransaction();
      for (ContentValues item : rows) {
        // New rows start in state 'I'; later updates keep 'I' and deletes turn it into 'T'.
        item.put("mobiauditDatasetStatus", "I");
        db.insertOrThrow("\"" + escapeIdentifierQuotes(resource.getGuid()) + "\"", null, item);
      }
      db.setTransactionSuccessful();
      // Ending the transaction here leaves inTransaction false, so the finally block ends it only
      // when an exception skipped this line.
      db.endTransaction();
    }
    finally {
      if(db.inTransaction()) {
        db.endTransaction();
      }
    }
  }

  /**
   * Case-insensitive name lookup used to validate the requested select fields; a null column list
   * or null name gives false.
   */
  private boolean hasColumn(List<RawDataSetColumn> columns, String columnName) {
    if ((columns != null) && (columnName != null)) {
      for (RawDataSetColumn item : columns) {
        if (columnName.toLowerCase(Locale.US).equals(item.getName().toLowerCase(Locale.US))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Times the insertion of rowCount copies of one sample row into a scratch table and returns the
   * elapsed milliseconds.
   */
  public long benchmarkInsert(String values, int rowCount) throws JSONException {

    ContentValues testRow = jsonToValues(new JSONObject(values));

    Set<String> keys = new HashSet<String>();
    // jsonToValues has already quoted the keys, so joining them gives the CREATE TABLE column
    // list, with no declared types.
    for(Map.Entry<String, Object> v : testRow.valueSet()) {
      keys.add(v.getKey());
    }
    String query = org.apache.commons.lang3.StringUtils.join(keys, ",");

    SQLiteDatabase db = databaseProvider.openWritable();
    Date d;
    try {
      // Dropping the table first lets each run start empty; the table is left in place afterwards.
      db.execSQL("DROP TABLE IF EXISTS testInsert");
      db.execSQL("CREATE TABLE testInsert ( _ID, " + query + ")");
      d = new Date();
      db.beginTransaction();
      for (int i = 0; i < rowCount; i++) {
        // Each copy gets a distinct _ID from 0 to rowCount - 1; with rowCount 0 the timing covers
        // only an empty transaction.
        testRow.put("_ID", Integer.valueOf(i));
        db.insertOrThrow("testInsert", null, testRow);
      }
      db.setTransactionSuccessful();
      db.endTransaction();
      // d is reused to hold the difference, so getTime below returns a duration, not a moment.
      d = new Date(new Date().getTime() - d.getTime());
    }
    finally {
      if(db.inTransaction()) {
        db.endTransaction();
      }
    }
    return d.getTime();
  }

  @JavascriptInterface
  private ArrayList<HashMap<String, Object>> dbExec(String query) {
    SQLiteDatabase db;
    ArrayList<HashMap<String, Object>> result = null;
    try {
      db = databaseProvider.openReadable();

      result = new ArrayList<HashMap<String, Object>>();

      Cursor c = db.rawQuery(query, null);
      try {
      boolean nextRow = c.moveToFirst();
      if (nextRow) {
        int totalCols = c.getColumnCount();
        do {
          HashMap<String, Object> map = new HashMap<String, Object>();
          for (int i = 0; i < totalCols; i++) {
            Object value = readColumnValue(c, i);
            // Columns with the same name in one row overwrite each other in the map, and the last
            // one wins.
            map.put(c.getColumnName(i), value);
          }
          result.add(map);
        } while (c.moveToNext());
      }
      } finally {
        c.close();
      }

      return result;
    } catch (DatabaseObjectNotClosedException ex) {
      ex.printStackTrace();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return null;
  }

  /**
   * Builds and runs a SELECT over the resource table. The filter is translated with its literals
   * written inline rather than bound, and rows in state 'D' or 'T' are always excluded.
   */
  public ArrayList<HashMap<String, Object>> selectRecords(Resource resource, String fieldNames, String filter) {

    List<RawDataSetColumn> columns = resource.getColumns();
    String datasetName = resource.getGuid();

    String whereClause = "";
    if (filter!=null && !("".equals(filter))) {
      SqlTranslator translator = new SqlTranslator();
      translator.setColumns(columns);
      whereClause = translator.translate(filter);
    }
    // The status condition comes first and the translated filter is wrapped in parentheses, so an
    // OR inside the filter cannot get around the status check.
    if (!"".equals(whereClause)) {
      whereClause = " WHERE "
              + "mobiauditDatasetStatus" + " is not 'D' AND "
              + "mobiauditDatasetStatus" + " is not 'T' "
              + " AND (" + whereClause + ")";
    } else {
      whereClause = " WHERE "
              + "mobiauditDatasetStatus" + " is not 'D' AND "
              + "mobiauditDatasetStatus" + " is not 'T' ";
    }

    String fields = null;
    if (fieldNames != null) {
      fieldNames = fieldNames.trim();
    }
    // A null, empty or '*' field list selects every resource column. Otherwise each
    // comma-separated name is trimmed, checked case-insensitively and double-quoted, e.g. ' Name,
    // Age ' gives "Name","Age".
    if ((fieldNames != null) && (!fieldNames.equals("*")) && (!fieldNames.equals(""))) {
      String[] fieldsList = fieldNames.split(",");
      for (int i = 0; i < fieldsList.length; i++) {
        String fieldName = fieldsList[i].trim();
        if (!hasColumn(columns, fieldName)) {
          throw new SqlTranslationException("Column does not exist! Column: " + fieldName);
        }
        if (fields == null) {
          fields = "\"" + escapeQuotes(fieldName) + "\"";
        } else {
          fields += ",\"" + escapeQuotes(fieldName) + "\"";
        }
      }
    } else {
      for (int i = 0; i < columns.size(); i++) {
        RawDataSetColumn column = columns.get(i);
        String fieldName = column.getName();
        if (fields == null) {
          fields = "\"" + escapeQuotes(fieldName) + "\"";
        } else {
          fields += ",\"" + escapeQuotes(fieldName) + "\"";
        }
      }
    }

    return dbExec("select " + fields + " from \"" + escapeIdentifierQuotes(datasetName) + "\"" + whereClause);
  }

  /**
   * Removes the rows still in state 'I' from the table and closes the database handle.
   */
  public void deleteInserted(Resource resource) {
    SQLiteDatabase db = databaseProvider.openWritable();
    db.execSQL("DELETE FROM \"" + escapeIdentifierQuotes(resource.getGuid()) + "\" WHERE " + "mobiauditDatasetStatus" + "='I'");
    db.close();
  }

  /**
   * Reads a stored long as epoch milliseconds and formats it with the shared UTC formatter; SQL
   * NULL stays null.
   */
  private String readDate(Cursor c, int i) {
    if (c.isNull(i)) {
      return null;
    }
    return dateFormat.format(new Date(c.getLong(i)));
  }

  /**
   * Read column value depending on data type
   * @param c cursor to read the value from
   * @param i column index
   * @return parsed value according to the data type
   */
  private Object readColumnValue(Cursor c, int i) {
    // From API 11 the cursor reports the stored type: integers come back as Long, floats as
    // Double, and every other type goes through getString.
    if (Build.VERSION.SDK_INT >= 11) {
      int v = c.getType(i);
      if (v == Cursor.FIELD_TYPE_INTEGER) {
        return c.getLong(i);
      } else if (v == Cursor.FIELD_TYPE_FLOAT) {
        return c.getDouble(i);
      } else {
        return c.getString(i);
      }
    } else {
      // On older platforms the SQLCipher cursor is asked for the type directly. Any other cursor
      // is tried with getInt, then getFloat, then getString, and the first call that does not
      // throw gives the value.
      if (c instanceof SQLiteCursor) {
        SQLiteCursor cursor = (SQLiteCursor) c;
        if (cursor.isLong(i)) {
          return c.getLong(i);
        } else if (cursor.isFloat(i)) {
          return c.getDouble(i);
        } else {
          return c.getString(i);
        }
      } else {
        try {
          return c.getInt(i);
        } catch (Exception e1) {
          try {
            return c.getFloat(i);
          }
          catch (Exception e) {
            return c.getString(i);
          }
        }
      }
    }
  }

  /**
   * Turns one exported row into text joined by the 0x1F character; columns before columnsCount are
   * read by type and the rest as dates. Column 0 is the status. For a 'D' row, reading stops when
   * column 2 is still a value column, so status 'D' with first value 7 gives D, 0x1F, 7 and no
   * change times.
   */
  private String rowToText(Cursor c, int columnsCount) {
    int columns = c.getColumnCount();
    String result = "";
    String mode = null;
    for (int i = 0; i < columns; i++) {
      Object value;
      if (i >= columnsCount) {
        value = readDate(c, i);
      } else {
        value = readColumnValue(c, i);
        if ((i == 0) && (value instanceof String)) {
          mode = (String) value;
        }
        if ((i > 1) && ("D".equals(mode))) {
          return result;
        }
      }
      if (i > 0) {
        result += '\u001F';
      }
      // A null value adds nothing, so it shows up as an empty field between separators.
      if (value != null) {
        result += (value);
      }
    }
    return result;
  }

  /**
   * Parses a JSON array whose items are either objects keyed by column name or arrays whose
   * positions follow columns; e.g. with columns [Name, Age] the item ["Bob", 30] sets Name to
   * "Bob" and Age to 30. Any other item type throws, and an array longer than columns fails in
   * columns.get.
   */
  private ArrayList<ContentValues> parseJsonRows(List<RawDataSetColumn> columns, String data){
    ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
    JSONArray json;
    try {
      json = new JSONArray(data);

      for (int i = 0; i < json.length(); i++) {
        ContentValues item;
        Object jsonItem = json.get(i);
        if (jsonItem instanceof JSONObject) {
          item = buildValues(columns, (JSONObject) jsonItem, true);
        } else if (jsonItem instanceof JSONArray) {
          item = new ContentValues();
          JSONArray jObj = (JSONArray) jsonItem;
          for (int j = 0; j < jObj.length(); j++) {
            if (jObj.isNull(j)) {
              item.put(StringUtils.quote(escapeQuotes(columns.get(j).getName())), (String) null);
            }
            else {
              String key = columns.get(j).getName();
              Object value = jObj.get(j);
              putValue(item, key, value, true);
            }
          }
        } else {
          throw new DatasetValueException("Invalid values format!");
        }
        rows.add(item);
      }

      return rows;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  private String escapeIdentifierQuotes(String name) {
    return name.replace("\"", "\"\"");
  }

  /**
   * Binds params to placeholders 1, 2, ... in list order: null binds NULL, Integer and Long bind
   * as long, and Boolean binds as 1 or 0. Any type not listed leaves its slot unbound but still
   * uses up an index.
   */
  private void bindArguments(SQLiteStatement statement, List<Object> params) {
    if (params == null) {
      return;
    }
    int index = 1;
    for (Object param : params) {
      if (param == null) {
        statement.bindNull(index);
      } else if (param instanceof Float || param instanceof Double) {
        statement.bindDouble(index, (Double) param);
      } else if (param instanceof String) {
        statement.bindString(index, (String) param);
      } else if (param instanceof Integer || param instanceof Long) {
        statement.bindLong(index, param instanceof Integer ? (long) (Integer) param : (Long) param);
      } else if (param instanceof Boolean) {
        statement.bindLong(index, (Boolean) param ? 1 : 0);
      }
      index++;
    }
  }

  /**
   * UPDATE
   */
  public int updateRecords(Resource resource, String values, String filter) {
    // Applies a JSON object of new values to the rows that match the filter and are not in state
    // 'D' or 'T', and returns the number of rows changed. The filter is translated with
    // parameters, so its literals are bound rather than written inline.
    ArrayList<RawDataSetColumn> columns = resource.getColumns();
    List<Object> parameters = new ArrayList<Object>();
    SqlTranslator translator = null;

    String whereClause = "";
    if (filter != null && !("".equals(filter))) {
      translator = new SqlTranslator();
      translator.setUseParameters(true);
      translator.setColumns(columns);
      whereClause = translator.translate(filter);
      parameters = translator.getParameters();
    }

    if (!"".equals(whereClause)) {
      whereClause = " WHERE "
              + "mobiauditDatasetStatus" + " is not 'D' AND "
              + "mobiauditDatasetStatus" + " is not 'T' "
              + " AND (" + whereClause + ")";
    } else {
      whereClause = " WHERE "
              + "mobiauditDatasetStatus" + " is not 'D' AND "
              + "mobiauditDatasetStatus" + " is not 'T' ";
    }

    ContentValues v;

    // Removing RecordID from the value columns makes buildValues reject a values object that names
    // it, while the filter above can still test RecordID.
    List<RawDataSetColumn> columnWithoutRecordId = resource.getColumns();
    for (RawDataSetColumn rawDataSetColumn : columnWithoutRecordId) {
      if (rawDataSetColumn.getName().equals("RecordID")) {
        columnWithoutRecordId.remove(rawDataSetColumn);
        break;
      }
    }

    try {
      JSONObject json = new JSONObject(values);
      // quote is false because the SET list below quotes the names itself.
      v = buildValues(columnWithoutRecordId, json, false);
    } catch (Exception e) {
      throw new DatasetValueException("Error parsing values!", e);
    }

    // An empty values object has nothing to set, so it is rejected below.
    if (v != null && v.size() > 0) {
      Set<String> cols = new HashSet<String>();
      for(Map.Entry<String, Object> item : v.valueSet()) {
        cols.add(item.getKey());
      }
      String[] colItems = cols.toArray(new String[0]);

      Date updateTime = new Date();
      List<Object> updateValues = new ArrayList<Object>();

      String updatePart = "";

      // Each column also sets its ___DM___ companion to the update time in epoch milliseconds. For
      // {"Name":"Bob","Age":null} the SET part holds "Name"=? and "Age"= NULL, each followed by
      // its ___DM___ column =?, and binds "Bob" and the time twice. The column order follows the
      // HashSet, but values are added in the same order as their placeholders.
      for (String colName: colItems){
        if (!"".equals(updatePart)) {
          updatePart += ",";
        }

        if (v.get(colName) == null) {
          updatePart += StringUtils.quote(escapeQuotes(colName)) + "= NULL, " + StringUtils.quote(escapeQuotes("___DM___" + colName)) + "=? ";
        } else {
          updatePart += StringUtils.quote(escapeQuotes(colName)) + "=? , " + StringUtils.quote(escapeQuotes("___DM___" + colName)) + "=? ";
        updateValues.add(v.get(colName));
        }
        updateValues.add(updateTime.getTime());
      }

      // Rows still in 'I' stay 'I' so they are still exported as inserts; every other matched row
      // becomes 'U'.
      String sql = "UPDATE \"" + escapeIdentifierQuotes(resource.getGuid()) + "\" SET " +
              "mobiauditDatasetStatus" + " = CASE " +
              "mobiauditDatasetStatus" + " WHEN 'I' THEN 'I' ELSE 'U' END, " +
              updatePart + " " + whereClause;

      SQLiteDatabase db = databaseProvider.openWritable();
      SQLiteStatement st = db.compileStatement(sql);
      try {

      // SET placeholders come before WHERE placeholders in the SQL, so the update values are bound
      // before the filter parameters.
      ArrayList<Object> bindArgs = new ArrayList<Object>();
      bindArgs.addAll(updateValues);
      bindArgs.addAll(parameters);
      bindArguments(st, bindArgs);

      return st.executeUpdateDelete();
      } finally {
        st.close();
      }

    } else {
      throw new DatasetValueException("Error parsing values!!");
    }
  }

  /**
   * DELETE
   */
  public int markRecordsDeleted(Resource resource, String filter) {
    // Marks matching live rows as deleted instead of removing them and returns the number of rows
    // changed. An 'I' row becomes 'T', which exportChanges skips; any other row becomes 'D', which
    // it exports.
    ArrayList<RawDataSetColumn> columns = resource.getColumns();
    List<Object> parameters = new ArrayList<Object>() {
    };
    String whereClause = "";
    if (filter != null && !("".equals(filter))) {
      SqlTranslator translator = new SqlTranslator();
      translator.setUseParameters(true);
      translator.setColumns(columns);
      whereClause = translator.translate(filter);
      parameters = translator.getParameters();
    }
    if (!"".equals(whereClause)) {
      whereClause = " WHERE "
              + "mobiauditDatasetStatus" + " is not 'D' AND "
              + "mobiauditDatasetStatus" + " is not 'T' "
              + " AND (" + whereClause + ")";
    } else {
      whereClause = " WHERE "
              + "mobiauditDatasetStatus" + " is not 'D' AND "
              + "mobiauditDatasetStatus" + " is not 'T' ";
    }

    String sql = "UPDATE \"" + escapeIdentifierQuotes(resource.getGuid()) + "\" SET " +
            "mobiauditDatasetStatus" + " = CASE " +
            "mobiauditDatasetStatus" + " WHEN 'I' THEN 'T' ELSE 'D' END " + whereClause;

    SQLiteDatabase db = databaseProvider.openWritable();
    SQLiteStatement st = db.compileStatement(sql);
    try {
      bindArguments(st, parameters);
      return st.executeUpdateDelete();
    } finally {
      st.close();
    }
  }


  /**
   * Describes the field layout that exportChanges produces: "Mode", then each column id, then
   * "<id>_DM" for each column except RecordID, in the same order and joined by the 0x1F character.
   */
  public String getColumnSignature(Resource resource) {
    ArrayList<RawDataSetColumn> columns = resource.getColumns();

    List<String> columnNames = new ArrayList<String>();
    columnNames.add("Mode");
    for (RawDataSetColumn column: columns) {
      columnNames.add(column.getId() + "");
    }
    for (RawDataSetColumn column: columns) {
      if (column.getName().equals("RecordID")) {
        continue;
      }
      columnNames.add(column.getId() + "_DM");
    }

    return org.apache.commons.lang3.StringUtils.join(columnNames, (char)0x1F);
  }

  /**
   * Writes out each row in state 'I', 'U' or 'D' as text from rowToText, with rows separated by
   * the 0x1E character; returns null when no such row exists, and never includes 'T' rows.
   */
  public String exportChanges(Resource resource) {
    List<RawDataSetColumn> columns = resource.getColumns();
    List<String> columnNames = new ArrayList<String>();
    columnNames.add("mobiauditDatasetStatus");
    for (RawDataSetColumn column : columns) {
      columnNames.add("\"" + escapeQuotes(column.getName()) + "\"");
    }
    for (RawDataSetColumn column : columns) {
      if (column.getName().equals("RecordID")) {
        continue;
      }
      columnNames.add("\"" + escapeQuotes(RawDataOpenHelper.prefixTableName(column.getName())) + "\"");
    }
    SQLiteDatabase db = databaseProvider.openReadable();
    Cursor c = db.query("\"" + escapeIdentifierQuotes(resource.getGuid()) + "\"",
            columnNames.toArray(new String[0]),
            "mobiauditDatasetStatus" + " in ('I','U','D')",
            null, null, null, null);
    boolean nextRow = c.moveToFirst();
    if (!nextRow) {
      c.close();
      db.close();
      return null;
    }
    else {
      String result = "";
      boolean firstRow = true;
      do {
        if (!firstRow) {
          result += '\u001E';
        }
        else {
          firstRow = false;
        }
        // columns.size() + 1 counts the status column plus the value columns, so every later
        // column is read as a change time.
        result += rowToText(c, columns.size() + 1);

      } while (c.moveToNext());
      c.close();
      db.close();
      return result;
    }
  }
}
