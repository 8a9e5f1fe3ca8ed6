/*
 * Creates and opens one encrypted geo-tracking database per profile, named "geo" followed by the
 * profile id, at schema version 1. openGeoDatabase initialises the cipher library and opens the
 * file writable with the profile's geo-tracking password, then wraps it in a GeoTrackingStore.
 * deleteDatabase3 removes the file under the same derived name.
 */
package com.cylara.mobiaudit.sql;

import android.content.Context;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Profile;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class GeoTrackingOpenHelper extends SQLiteOpenHelper
{

  public GeoTrackingOpenHelper(Context context, String profileId)
  {
    super(context, geoDatabaseName(profileId), null, 1 );
  }

  
  /**
   * Synchronized on the class so two callers cannot open the same file at once. It returns null
   * when the profile has no geo-tracking password, so callers must handle a missing store.
   */
  public static synchronized GeoTrackingStore openGeoDatabase(Context context, Profile userProfile)
  {
    if( userProfile.getGeoTrackingDBPassword() == null )
    {
      return null;
    }
    // Must precede getWritableDatabase, which needs the cipher library ready.
    BaseApplication.initSqlCipher(context);

    GeoTrackingOpenHelper geoTrackingOpenHelper = new GeoTrackingOpenHelper(context, userProfile.getId());
    SQLiteDatabase db = geoTrackingOpenHelper.getWritableDatabase(userProfile.getGeoTrackingDBPassword());
    
    return new GeoTrackingStore(db);
  }

  public static void deleteDatabase3(String profileId)
  {
    Context ctx = BaseApplication.getAppContext();
    String geoDatabaseName = geoDatabaseName(profileId);
    ctx.deleteDatabase(geoDatabaseName);
  }
  
  private static String geoDatabaseName(String profileId)
  {
    return "geo" + profileId;
  }

  
  @Override
  public void onCreate(SQLiteDatabase db)
  {
    // The columns have no declared types, so SQLite keeps each value as it was inserted.
    db.execSQL("CREATE TABLE tracking ( time, type, lat, lon, accuracy, surveyid )");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }
}
