/*
 * Stand-in for SQLCipher's exception of the same name (see SQLiteDatabase in this folder).
 */
package net.sqlcipher.database;

public class DatabaseObjectNotClosedException extends RuntimeException {
}
