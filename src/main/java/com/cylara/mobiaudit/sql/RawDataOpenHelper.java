/*
 * Manages one encrypted database per profile, named after the profile id with "rawDatasets"
 * appended, at schema version 2. Its tables are made at runtime: createTable builds one from a
 * column list, and insertRows fills it from JSON arrays. Each table also carries a ___DM___ twin
 * of every column except RecordID, plus a mobiauditDatasetStatus column. openReadable and
 * openWritable initialise the cipher library and use the password of the profile's inbox from
 * InboxManager.
 */
package com.cylara.mobiaudit.sql;

import android.content.Context;
import android.database.Cursor;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.model.InboxManager;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class RawDataOpenHelper extends SQLiteOpenHelper
{

  private final String profileId;

  public RawDataOpenHelper(Context context, String profileId)
  {
    super(context, rawDatabaseFileName(profileId), null, 2 );
    this.profileId = profileId;
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    
    // Only the step from version 1 to 2 does anything; any other version pair leaves the database
    // as it is.
    if ( oldVersion == 1 && newVersion == 2 )
    {
      try
      {
        ArrayList<String> tables = new ArrayList<String>();
        
        // All table names except android_metadata are gathered and the cursor is closed before any
        // table is altered.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name<>'android_metadata'", null);
        if( c.moveToFirst() )
        {
          do
          {
            String table = c.getString(0);
            tables.add(table);
          } while( c.moveToNext() );
        }
        c.close();
        
        // The new status column is added and filled from each table's existing status column
        // inside one transaction. This requires every listed table to have a column named status.
        db.beginTransaction();
        for( String table : tables )
        {
          db.rawExecSQL(
            "ALTER TABLE " + StringUtils.quote(escapeQuotes(table)) + " " + 
            "ADD COLUMN mobiauditDatasetStatus");
          
          db.rawExecSQL(
            "UPDATE " + StringUtils.quote(escapeQuotes(table)) + " " + 
            "SET mobiauditDatasetStatus=status");
        }
        db.setTransactionSuccessful();
        db.endTransaction();
      }
      catch(Exception e)
      {
        throw e;
      }
    }
  }

  public static void deleteDatabase4(String profileId)
  {
    Context ctx = BaseApplication.getAppContext();
    String databaseFileName = rawDatabaseFileName(profileId);
    ctx.deleteDatabase(databaseFileName);
  }

  public static void dropTable(SQLiteDatabase db, String tableName)
  {
    db.execSQL("DROP TABLE " + quoteIdentifier(tableName));
  }

  public static void createTable(SQLiteDatabase db, String tableName, ArrayList<RawDataSetColumn> columns)
  {
    String sql = "CREATE TABLE " + quoteIdentifier(tableName) + " ( ";
    // Column types are taken verbatim from getType, and order follows the list.
    int len = columns.size();
    for (int i = 0; i < len; i++)
    {
      if( i != 0 )
      {
        sql += " ,";
      }
      RawDataSetColumn rdsc = columns.get(i);
      sql += quoteIdentifier(rdsc.getName()) + " " + rdsc.getType();
    }
    // Then adds an untyped ___DM___ twin of each column but RecordID and a final untyped
    // mobiauditDatasetStatus. For a column Price REAL the result is "Price" REAL ,"___DM___Price"
    // ,mobiauditDatasetStatus.
    len = columns.size();
    for( int i = 0; i < len; i++ )
    {
      if( !"RecordID".equals(columns.get(i).getName()) )
        sql += " ," + quoteDmValue(columns.get(i).getName());
    }
    sql += ",mobiauditDatasetStatus)";
    db.execSQL(sql);
  }

  /**
   * Values are matched to the listed columns by position, so rowData should hold one value per
   * column in the same order. Strings are single-quoted with inner quotes doubled, and other
   * values are written as their string form. For example, ["O'Neil", 3] becomes ('O''Neil',3).
   */
  public static void insertRows(SQLiteDatabase db, String tableName,
    ArrayList<RawDataSetColumn> columns, JSONArray rowData)
      throws JSONException
  {
    String sql = "INSERT INTO " + quoteIdentifier(tableName) + " ( ";
    int len = columns.size();
    for (int i = 0; i < len; i++)
    {
      if( i != 0 )
      {
        sql += " ,";
      }
      sql += quoteIdentifier(columns.get(i).getName());
    }
    sql += " ) VALUES (";
    len = rowData.length();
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

  private static String rawDatabaseFileName(String profileId)
  {
    return profileId + "rawDatasets";
  }

  /**
   * True only when exactly one sqlite_master entry, of any type, carries that name.
   */
  public static boolean tableExists(SQLiteDatabase db, String tableName)
  {
    Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE name=?", new String[]
    { tableName });
    boolean exists = (cursor.getCount() == 1);
    cursor.close();
    return exists;
  }

  private String getPassword()
  {
    return InboxManager.getInstance().getInbox(profileId).getDbPassResources();
  }

  /**
   * Uses the same ___DM___ prefix that quoteDmValue adds to twin columns.
   */
  public static String prefixTableName(String tableName)
  {
    return "___DM___" + tableName;
  }
  
  private static String quoteDmValue(String str)
  {
    return '"' + "___DM___" + str.replace("\"", "\"\"") + '"';
  }
  
  /**
   * Double quotes inside the name are doubled, so a"b becomes "a""b".
   */
  private static String quoteIdentifier(String str)
  {
    return '"' + str.replace("\"", "\"\"") + '"';
  }
  
  private String escapeQuotes(String str)
  {
    return str.replace("\"", "\"\"");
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
   * Both open methods initialise the cipher library before passing the inbox password.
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
