/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper (see SQLiteDatabase in this
 * folder): opens the named database through Android's SQLite and runs onCreate/onUpgrade by version.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final int version;
    private SQLiteDatabase database;

    /**
     * Ignores the factory argument, unlike SQLCipher, which opens the database with it.
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    public String getDatabaseName() {
        return name;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen()) {
            return database;
        }
        String path = name.startsWith("/") ? name : context.getDatabasePath(name).getPath();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, password, null, null);
        int current = db.getVersion();
        if (current != version) {
            db.beginTransaction();
            try {
                if (current == 0) {
                    onCreate(db);
                } else {
                    onUpgrade(db, current, version);
                }
                db.setVersion(version);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        database = db;
        return db;
    }

    /**
     * Only returns the writable database, whereas SQLCipher falls back to a read-only open when a
     * writable one fails.
     */
    public SQLiteDatabase getReadableDatabase(String password) {
        return getWritableDatabase(password);
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
