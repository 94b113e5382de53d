/*
 * Stand-in for SQLCipher's key hook (see SQLiteDatabase in this folder): called around the key.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
