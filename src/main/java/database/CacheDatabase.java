/*
 * Wraps one SQLCipher cache file, named after a profile or form id and opened through
 * DataSession.open, so it is keyed the same way as the data-set database. Tables are named by
 * quoted resource guids and every column is text. The static helpers work on whatever open
 * connection the caller passes.
 */
package database;

import android.content.Context;

import com.cylara.mobiaudit.BaseApplication;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

/**
 * The cache database of a profile (or of a form, by its id): data-set resources as plain text
 * tables that the survey page queries, rebuilt by each sync.
 */
public class CacheDatabase {
    private final Context context;
    private final String id;
    private SQLiteDatabase database;

    public CacheDatabase(Context context, String id) {
        this.context = context;
        this.id = id;
    }

    /**
     * For example, id "p1" gives the file "p1_cache.db"; clear deletes the same name.
     */
    static String name(String id) {
        return id + "_cache.db";
    }

    public SQLiteDatabase openDatabase() {
        // Reopens lazily after close(), so one instance can be closed and then used again.
        if (database == null || !database.isOpen()) {
            database = DataSession.open(context, id, name(id));
        }
        return database;
    }

    /**
     * Readable and writable both return the same connection; the mode is not distinguished.
     */
    public SQLiteDatabase openReadable() {
        return openDatabase();
    }

    public SQLiteDatabase openWritable() {
        return openDatabase();
    }

    public void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }

    public static boolean hasResource(SQLiteDatabase db, String guid) {
        return DataSession.hasResource(db, guid);
    }

    public static void deleteResource(SQLiteDatabase db, String guid) {
        db.execSQL("drop table if exists " + DataSession.table(guid));
    }

    public static void createTable(SQLiteDatabase db, String guid, List<String> columns) {
        StringBuilder sql = new StringBuilder("create table ").append(DataSession.table(guid)).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            // Column names go through the same quoting as table names, so a name containing a
            // space or a double quote stays one identifier.
            sql.append(i > 0 ? ", " : "").append(DataSession.table(columns.get(i))).append(" text");
        }
        db.execSQL(sql.append(")").toString());
    }

    public static void insertRow(SQLiteDatabase db, String guid, JSONArray values) throws JSONException {
        StringBuilder sql = new StringBuilder("insert into ").append(DataSession.table(guid)).append(" values (");
        Object[] args = new Object[values.length()];
        for (int i = 0; i < values.length(); i++) {
            sql.append(i > 0 ? ", ?" : "?");
            // JSON nulls bind as SQL NULL; numbers and booleans are stored in their string form.
            args[i] = values.isNull(i) ? null : values.getString(i);
        }
        db.execSQL(sql.append(")").toString(), args);
    }

    public static void clear(String profileId) {
        BaseApplication.getAppContext().deleteDatabase(name(profileId));
    }
}
