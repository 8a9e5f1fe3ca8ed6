// Stand-in for SQLCipher's net.sqlcipher.Cursor (SQLCipher's native library cannot load on a desktop JVM): the cursor type SQLCipher queries return.
package net.sqlcipher;

/**
 * A cursor over a query result of the stand-in SQLiteDatabase.
 */
public interface Cursor extends android.database.Cursor {
}
