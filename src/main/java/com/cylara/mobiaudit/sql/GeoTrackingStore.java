/*
 * Wraps an open tracking database and appends one row to the tracking table per logLocation call;
 * close closes that same database.
 */
package com.cylara.mobiaudit.sql;

import android.content.ContentValues;
import android.location.Location;

import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

import com.cylara.mobiaudit.files.DateFormats;

public class GeoTrackingStore {

  private final SQLiteDatabase db;

  public GeoTrackingStore(SQLiteDatabase db)
  {
    this.db = db;
  }

  public void close()
  {
    db.close();
  }

  /**
   * Only non-null arguments are written, so absent ones stay NULL, while the time is always the
   * current moment as formatted by DateFormats. For example, a null location with event "start"
   * gives a row holding just type and time.
   */
  public void logLocation(Location loc, String event, String surveyId)
  {
    ContentValues cv = new ContentValues();
    if (event != null)
    {
      cv.put("type", event);
    }
 
    
    String datetime = DateFormats.formatSqlUs(new Date());
    cv.put("time", datetime);
    
    if (loc != null)
    {
      cv.put("lat", loc.getLatitude());
      cv.put("lon", loc.getLongitude());
      cv.put("accuracy", loc.getAccuracy());
    }
    if (surveyId != null)
    {
      cv.put("surveyid", surveyId);
    }
    
    db.insert("tracking", null, cv);
  }

}
