// Stand-in for SQLCipher's SQLiteOpenHelper (SQLCipher's native library cannot load on a desktop JVM): hands on to android.database.sqlite.SQLiteOpenHelper; the password arguments are accepted and not used for encryption.
package net.sqlcipher.database;

import android.content.Context;

/**
 * Opens, creates and upgrades a database file by its version, as android.database.sqlite does,
 * and hands the app's onCreate/onUpgrade the stand-in SQLiteDatabase. The password is not used:
 * the file is a plain SQLite file.
 */
public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return wrap(helper.getWritableDatabase());
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return wrap(helper.getReadableDatabase());
    }

    public synchronized void close() {
        helper.close();
        database = null;
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (database == null || database.getAndroidDatabase() != db) {
            database = new SQLiteDatabase(db);
        }
        return database;
    }
}
