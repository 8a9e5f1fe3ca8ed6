// Stand-in for SQLCipher's DatabaseObjectNotClosedException (SQLCipher's native library cannot load on a desktop JVM).
package net.sqlcipher.database;

/**
 * Thrown when a database object is used after it should have been closed.
 */
public class DatabaseObjectNotClosedException extends RuntimeException {

    public DatabaseObjectNotClosedException() {
        super("Application did not close the cursor or database object that was opened here");
    }
}
