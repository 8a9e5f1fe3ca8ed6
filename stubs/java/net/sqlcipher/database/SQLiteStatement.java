// Stand-in for SQLCipher's SQLiteStatement (SQLCipher's native library cannot load on a desktop JVM): hands on to android.database.sqlite.SQLiteStatement.
package net.sqlcipher.database;

/**
 * A compiled statement of the stand-in SQLiteDatabase. Bind indexes start at 1.
 */
public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    public void close() {
        statement.close();
    }
}
