/*
 * Gives each data-set resource its own table, named by the quoted guid, built with the server's
 * column types and filled row by row from JSON arrays. Two connection styles exist: getDatabase
 * returns a fresh connection each call, while openDatabase caches one for close() to end. Every
 * connection from getDatabase ensures the changes table exists, and deleting a resource also drops
 * its pending changes.
 */
package database;

import android.content.Context;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.sql.RawDataSetColumn;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

/**
 * The profile's data-set database, keyed with its storage password: one table per data-set
 * resource (named by its guid, with the server's columns), and the table "changes" where edits made
 * on the device wait until the sync has sent them (see DatasetChangeTracker).
 */
public class DataSession {
    private final Context context;
    private final String profileId;
    private SQLiteDatabase database;

    public DataSession(Context context, String profileId) {
        this.context = context;
        this.profileId = profileId;
    }

    static String name(String profileId) {
        return profileId + "_datasets.db";
    }

    /**
     * A new connection each call; the caller closes it.
     */
    public SQLiteDatabase getDatabase() {
        SQLiteDatabase db = open(context, profileId, name(profileId));
        // Runs on every open, so no caller has to create the changes table itself.
        db.execSQL("create table if not exists changes (guid text, change text)");
        return db;
    }

    /**
     * Opens (or makes) the named database file, keyed with the profile's storage password.
     */
    static SQLiteDatabase open(Context context, String profileId, String fileName) {
        BaseApplication.loadSqlCipher(context);
        Profile profile = ProfileManager.getInstance().getProfile(profileId);
        // An unknown profile id gives a null password.
        return SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(fileName),
                profile != null ? profile.getStorageDBPassword() : null, null);
    }

    /**
     * The session's own connection, closed by close().
     */
    public SQLiteDatabase openDatabase() {
        // Reconnects after close(), or when the cached connection was closed elsewhere.
        if (database == null || !database.isOpen()) {
            database = getDatabase();
        }
        return database;
    }

    public void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }

    static String table(String guid) {
        // SQL identifier quoting: wraps the text in double quotes and doubles any inner quote, so
        // ab"c becomes "ab""c".
        return "\"" + guid.replace("\"", "\"\"") + "\"";
    }

    public static boolean hasResource(SQLiteDatabase db, String guid) {
        // sqlite_master stores the unquoted name, so the raw guid is bound here rather than
        // table(guid).
        Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name=?", new String[] { guid });
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public static void deleteResource(SQLiteDatabase db, String guid) {
        db.execSQL("drop table if exists " + table(guid));
        // Pending edits for the dropped table are removed too, so nothing is left waiting for a
        // table that no longer exists.
        db.execSQL("delete from changes where guid=?", new Object[] { guid });
    }

    public static void createTableWithColumns(SQLiteDatabase db, String guid, List<RawDataSetColumn> columns) {
        StringBuilder sql = new StringBuilder("create table ").append(table(guid)).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            // Each column is its quoted name followed by its SQL type; for example, a column a of
            // type integer gives "a" integer.
            sql.append(i > 0 ? ", " : "").append(table(columns.get(i).getName())).append(" ").append(columns.get(i).getSqlType());
        }
        db.execSQL(sql.append(")").toString());
    }

    public static void insertRow(SQLiteDatabase db, String guid, List<RawDataSetColumn> columns, JSONArray values)
            throws JSONException {
        StringBuilder sql = new StringBuilder("insert into ").append(table(guid)).append(" values (");
        Object[] args = new Object[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? ", ?" : "?");
            // Values are bound by column count: a short JSON array fills the missing trailing
            // columns with NULL, and extra values are ignored. For example, 3 columns and [1] give
            // (1, NULL, NULL).
            args[i] = i < values.length() && !values.isNull(i) ? values.get(i) : null;
        }
        db.execSQL(sql.append(")").toString(), args);
    }

    public static void clear(String profileId) {
        BaseApplication.getAppContext().deleteDatabase(name(profileId));
    }
}
