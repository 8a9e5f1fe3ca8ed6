/*
 * Opens one encrypted database per profile, named after the profile id with "reldata" appended, at
 * version 1 with no schema of its own. Callers create tables with untyped columns and add rows
 * positionally; openReadable and openWritable take the password from the profile's inbox through
 * InboxManager, after initialising the cipher library. deleteDatabase2 removes the file under the
 * same derived name.
 */
package com.cylara.mobiaudit.sql;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.model.InboxManager;

public class RelDataOpenHelper extends SQLiteOpenHelper
{

  private final String profileId;

  public RelDataOpenHelper(Context context, String profileId)
  {
    super(context, databaseFileName(profileId), null, 1 );
    this.profileId = profileId;
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }

  public static void deleteDatabase2(String profileId)
  {
    Context ctx = BaseApplication.getAppContext();
    String databaseFileName = databaseFileName(profileId);
    ctx.deleteDatabase(databaseFileName);
  }

  public static void dropTable(SQLiteDatabase db, String tableName)
  {
    db.execSQL("DROP TABLE " + quoteIdentifier(tableName));
  }

  /**
   * Columns get names only, no types. For example, ["id","name"] on table t gives CREATE TABLE "t"
   * ( "id" ,"name" ).
   */
  public static void createTable(SQLiteDatabase db, String tableName, ArrayList<String> columns)
  {
    String sql = "CREATE TABLE " + quoteIdentifier(tableName) + " ( ";
    int len = columns.size();
    for (int i = 0; i < len; i++)
    {
      if( i > 0 )
      {
        sql += " ,";
      }
      sql += quoteIdentifier(columns.get(i));
    }
    sql += " )";
    db.execSQL(sql);
  }

  /**
   * The INSERT has no column list, so rowData must give exactly one value per table column, in
   * table order. Strings are single-quoted with inner quotes doubled; for example, ["a'b", 5]
   * becomes ('a''b',5).
   */
  public static void insertJsonRow(SQLiteDatabase db, String tableName, JSONArray rowData) throws JSONException
  {
    String sql = "INSERT INTO " + quoteIdentifier(tableName) + " VALUES (";
    int len = rowData.length();
    for (int i = 0; i < len; i++)
    {
      if( i > 0 )
      {
        sql += ",";
      }
      Object val = rowData.get(i);
      if (val instanceof String )
      {
        sql += quoteValue((String) val);
      }
      else
      {
        sql += val;
      }
    }
    sql += " )";
    db.execSQL(sql);
  }

  private static String databaseFileName(String profileId)
  {
    return profileId + "reldata";
  }

  /**
   * True only when exactly one sqlite_master entry carries that name.
   */
  public static boolean tableExists(SQLiteDatabase db, String tableName)
  {
    Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE name=?", new String[]
    { tableName });
    boolean exists = (cursor.getCount() == 1);
    cursor.close();
    return exists;
  }

  /**
   * The password belongs to this helper's profile inbox, so that inbox must exist before either
   * open method is called.
   */
  private String getPassword()
  {
    return InboxManager.getInstance().getInbox(profileId).getDbPassResources();
  }

  private static String quoteIdentifier(String str)
  {
    return '"' + str.replace("\"", "\"\"") + '"';
  }

  private static String quoteValue(String str)
  {
    return '\'' + str.replace("\'", "\'\'") + '\'';
  }

  private void ensureInitialized()
  {
    Context appContext = BaseApplication.getAppContext();
    BaseApplication.initSqlCipher(appContext);
  }

  /**
   * The cipher library is initialised before the database is opened with the inbox password.
   */
  public SQLiteDatabase openReadable()
  {
    ensureInitialized();
    return getReadableDatabase(getPassword());
  }

  public SQLiteDatabase openWritable()
  {
    ensureInitialized();
    return getWritableDatabase(getPassword());
  }
}
