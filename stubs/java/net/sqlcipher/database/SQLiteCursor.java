// Stand-in for SQLCipher's SQLiteCursor (SQLCipher's native library cannot load on a desktop JVM): wraps the cursor of android.database.sqlite.
package net.sqlcipher.database;

import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

/**
 * The cursor the stand-in SQLiteDatabase returns for its queries.
 */
public class SQLiteCursor extends CursorWrapper implements Cursor {

    SQLiteCursor(android.database.Cursor cursor) {
        super(cursor);
    }

    /**
     * Whether the column of the current row holds an integer.
     */
    public boolean isLong(int columnIndex) {
        return getType(columnIndex) == FIELD_TYPE_INTEGER;
    }

    /**
     * Whether the column of the current row holds a floating point number.
     */
    public boolean isFloat(int columnIndex) {
        return getType(columnIndex) == FIELD_TYPE_FLOAT;
    }
}
