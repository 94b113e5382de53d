/*
 * Thin holder of one open connection; its package-private constructor lets only classes in this
 * package create one.
 */
package database;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * An open per-profile database; the caller closes it.
 */
public class DatabaseHandle {
    private final SQLiteDatabase database;

    DatabaseHandle(SQLiteDatabase database) {
        this.database = database;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }
}
