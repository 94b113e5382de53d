/*
 * needsMigration only tests whether the database file exists; migrate then opens it with the key
 * and runs SQLCipher's cipher_migrate to rewrite it in the current format.
 */
package migration;

import com.cylara.mobiaudit.BaseApplication;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

/**
 * Opens an encrypted database that an older SQLCipher release wrote: the file is upgraded in place
 * to the current format right after the key is set.
 */
public class DatabaseMigration {

    /**
     * A database whose normal open failed needs migrating when its file exists.
     */
    public static boolean needsMigration(String dbName) {
        return BaseApplication.getAppContext().getDatabasePath(dbName).exists();
    }

    public static SQLiteDatabase migrate(String dbName, String password) {
        File file = BaseApplication.getAppContext().getDatabasePath(dbName);
        // openOrCreateDatabase makes a new empty database when no file exists, so check
        // needsMigration first.
        return SQLiteDatabase.openOrCreateDatabase(file.getPath(), password, null, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
            }

            @Override
            public void postKey(SQLiteDatabase database) {
                database.rawExecSQL("PRAGMA cipher_migrate;");
            }
        });
    }
}
