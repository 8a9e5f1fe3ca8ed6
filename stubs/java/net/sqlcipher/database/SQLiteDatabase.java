// Stand-in for SQLCipher's SQLiteDatabase (SQLCipher's native library cannot load on a desktop JVM): hands every call on to android.database.sqlite.SQLiteDatabase, so the database files are NOT encrypted here.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;

import net.sqlcipher.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * An open database. Opened through the stand-in SQLiteOpenHelper, whose password arguments are
 * accepted and not used: the files are plain SQLite files, and any password opens them.
 */
public class SQLiteDatabase {

    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    android.database.sqlite.SQLiteDatabase getAndroidDatabase() {
        return db;
    }

    /**
     * SQLCipher loads its native library here; android.database.sqlite needs nothing loaded.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * Runs every statement of a script, in order. Statements end at semicolons outside quotes,
     * bracketed names and comments (a script with CREATE TRIGGER bodies is not split correctly).
     */
    public void rawExecSQL(String sql) {
        // SQLCipher hands the whole script to SQLite in one native call; this stub instead runs
        // the split pieces one execSQL call at a time.
        for (String statement : splitStatements(sql)) {
            db.execSQL(statement);
        }
    }

    static List<String> splitStatements(String sql) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int length = sql.length();
        int i = 0;
        while (i < length) {
            char c = sql.charAt(i);
            int end = i + 1;
            // A doubled quote inside a string, as in 'it''s', closes one span and opens the next
            // at once, so the string stays whole; an unclosed quote, bracket or comment runs to
            // the end of the script.
            if (c == '\'' || c == '"' || c == '`' || c == '[') {
                char close = c == '[' ? ']' : c;
                int found = sql.indexOf(close, i + 1);
                end = found < 0 ? length : found + 1;
            } else if (c == '-' && sql.startsWith("--", i)) {
                int found = sql.indexOf('\n', i);
                end = found < 0 ? length : found + 1;
            } else if (c == '/' && sql.startsWith("/*", i)) {
                int found = sql.indexOf("*/", i + 2);
                end = found < 0 ? length : found + 2;
            } else if (c == ';') {
                addStatement(statements, current);
                current.setLength(0);
                i = end;
                continue;
            }
            current.append(sql, i, end);
            i = end;
        }
        addStatement(statements, current);
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder statement) {
        String text = statement.toString().trim();
        // A piece that holds only comments, such as the text after the last semicolon, is dropped
        // and not run.
        if (!text.isEmpty() && !isOnlyComments(text)) {
            statements.add(text);
        }
    }

    private static boolean isOnlyComments(String text) {
        String rest = text;
        while (!rest.isEmpty()) {
            if (rest.startsWith("--")) {
                int found = rest.indexOf('\n');
                rest = found < 0 ? "" : rest.substring(found + 1).trim();
            } else if (rest.startsWith("/*")) {
                int found = rest.indexOf("*/");
                rest = found < 0 ? "" : rest.substring(found + 2).trim();
            } else {
                return false;
            }
        }
        return true;
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new SQLiteCursor(db.rawQuery(sql, selectionArgs));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return new SQLiteCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return db.insertOrThrow(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues,
            int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public void close() {
        db.close();
    }
}
