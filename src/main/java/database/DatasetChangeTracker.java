/*
 * Reads and edits one resource's table in the DataSession database, opening a fresh connection per
 * call and closing it before returning. Each insert, update and delete runs in one transaction
 * together with a JSON record in the changes table, so the edit and its record are kept or lost
 * together. The sync reads those records in order through getDataChanges and removes them with
 * commit. Query results are lists of column-to-value maps.
 */
package database;

import android.content.ContentValues;

import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.sql.RawDataSetColumn;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The data-set resources of a DataSession as the survey page and the sync use them: reads, and
 * edits that are applied at once and kept in the "changes" table (one JSON text per edit) until the
 * sync has sent them. A "where" text is the SQL condition the page gives.
 */
public class DatasetChangeTracker {
    private final DataSession session;

    public DatasetChangeTracker(DataSession session) {
        this.session = session;
    }

    /**
     * The waiting edits as a JSON array, or null when there are none.
     */
    public String getDataChanges(Resource resource) throws Exception {
        SQLiteDatabase db = session.getDatabase();
        try {
            // Ordering by rowid replays edits in the order they were made, which matters when an
            // update follows the insert it changes.
            Cursor c = db.rawQuery("select change from changes where guid=? order by rowid", new String[] { resource.getGuid() });
            JSONArray changes = new JSONArray();
            while (c.moveToNext()) {
                changes.put(new JSONObject(c.getString(0)));
            }
            c.close();
            // Null marks "no waiting edits", distinct from an empty array text.
            return changes.length() == 0 ? null : changes.toString();
        } finally {
            db.close();
        }
    }

    /**
     * The resource's columns as the server described them.
     */
    public String getMetadataChanges(Resource resource) throws Exception {
        JSONArray columns = new JSONArray();
        if (resource.getColumns() != null) {
            for (RawDataSetColumn column : resource.getColumns()) {
                // Each column becomes an object with ColumnID, name and datatype; a resource with
                // no columns yields "[]".
                columns.put(new JSONObject().put("ColumnID", column.getColumnId()).put("name", column.getName())
                        .put("datatype", column.getDatatype()));
            }
        }
        return columns.toString();
    }

    /**
     * The edits have been sent: forget them.
     */
    public void commit(Resource resource) {
        SQLiteDatabase db = session.getDatabase();
        try {
            // Removes all of this resource's records at once; records of other resources stay.
            db.delete("changes", "guid=?", new String[] { resource.getGuid() });
        } finally {
            db.close();
        }
    }

    /**
     * Rows of the resource's table, each a column-to-value map, filtered and ordered by the given SQL.
     */
    public ArrayList<HashMap<String, Object>> query(Resource resource, String whereClause, String thenByColumn) {
        String sql = "select * from " + DataSession.table(resource.getGuid());
        // A blank condition or ordering is skipped, so null and whitespace both mean all rows,
        // unsorted.
        if (whereClause != null && !whereClause.trim().equals("")) {
            sql += " where " + whereClause;
        }
        if (thenByColumn != null && !thenByColumn.trim().equals("")) {
            sql += " order by " + thenByColumn;
        }
        // No parameters are bound here, so the condition must carry its values inline.
        return rows(sql, null);
    }

    private static void record(SQLiteDatabase db, String guid, JSONObject change) {
        // Uses the connection passed in, so the record joins the caller's open transaction.
        db.execSQL("insert into changes (guid, change) values (?, ?)", new Object[] { guid, change.toString() });
    }

    private static String[] args(String paramsJson) throws Exception {
        if (paramsJson == null || paramsJson.trim().equals("")) {
            // Blank parameter text means no bound arguments, the same as passing null to rawQuery.
            return null;
        }
        JSONArray params = new JSONArray(paramsJson);
        String[] args = new String[params.length()];
        for (int i = 0; i < args.length; i++) {
            args[i] = params.isNull(i) ? null : params.getString(i);
        }
        return args;
    }

    private static ContentValues values(JSONObject data) throws Exception {
        ContentValues values = new ContentValues();
        for (Iterator<String> keys = data.keys(); keys.hasNext();) {
            String key = keys.next();
            // Values are stored as strings whatever their JSON type, and JSON null as SQL NULL.
            values.put(key, data.isNull(key) ? null : data.getString(key));
        }
        return values;
    }

    public void insert(Resource resource, String jsonDataObject) throws Exception {
        JSONObject data = new JSONObject(jsonDataObject);
        SQLiteDatabase db = session.getDatabase();
        try {
            db.beginTransaction();
            db.insert(DataSession.table(resource.getGuid()), null, values(data));
            // The record keeps the original JSON object, so the sync sees the caller's types
            // rather than the stringified column values.
            record(db, resource.getGuid(), new JSONObject().put("action", "insert").put("data", data));
            // Without this call, endTransaction rolls back both the row and its record, as happens
            // when any step throws.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Sets the columns of the key-value JSON on the rows that match; returns how many.
     */
    public Integer update(Resource resource, String where, String paramsKeyPair) throws Exception {
        JSONObject data = new JSONObject(paramsKeyPair);
        SQLiteDatabase db = session.getDatabase();
        try {
            db.beginTransaction();
            // A null or empty where updates every row; the same where text goes into the record.
            int count = db.update(DataSession.table(resource.getGuid()), values(data), where, null);
            // A record is written even when no row matched, for example when count is 0.
            record(db, resource.getGuid(), new JSONObject().put("action", "update").put("where", where).put("data", data));
            db.setTransactionSuccessful();
            // The count is returned only after the finally block has committed and closed.
            return count;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public Integer delete(Resource resource, String where) throws Exception {
        SQLiteDatabase db = session.getDatabase();
        try {
            db.beginTransaction();
            // Same pattern as update: a null where deletes all rows, and the delete is recorded
            // whatever the count.
            int count = db.delete(DataSession.table(resource.getGuid()), where, null);
            record(db, resource.getGuid(), new JSONObject().put("action", "delete").put("where", where));
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Rows that match the condition, its "?" bound to the JSON array of parameters.
     */
    public ArrayList<HashMap<String, Object>> select(Resource resource, String where, String paramsJson) throws Exception {
        String sql = "select * from " + DataSession.table(resource.getGuid());
        if (where != null && !where.trim().equals("")) {
            sql += " where " + where;
        }
        // Unlike query, the condition's ? placeholders are bound from the JSON array; for example,
        // where "a=?" with ["x"] binds x.
        return rows(sql, args(paramsJson));
    }

    /**
     * Checks that the data-set database takes a write: a row in "testinsert", whose row id it returns.
     */
    public long testInsert(String categoryId, int itemId) {
        SQLiteDatabase db = session.getDatabase();
        try {
            db.execSQL("create table if not exists testinsert (categoryid text, itemid integer)");
            ContentValues values = new ContentValues();
            values.put("categoryid", categoryId);
            values.put("itemid", itemId);
            // Returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert does.
            return db.insert("testinsert", null, values);
        } finally {
            db.close();
        }
    }

    private ArrayList<HashMap<String, Object>> rows(String sql, String[] args) {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        SQLiteDatabase db = session.getDatabase();
        try {
            Cursor c = db.rawQuery(sql, args);
            while (c.moveToNext()) {
                HashMap<String, Object> row = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Integers map to Long and floats to Double; everything else, NULL included,
                    // goes through getString, so a NULL cell maps to null.
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(c.getColumnName(i), c.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(c.getColumnName(i), c.getDouble(i));
                            break;
                        default:
                            row.put(c.getColumnName(i), c.getString(i));
                    }
                }
                rows.add(row);
            }
            c.close();
        } finally {
            db.close();
        }
        return rows;
    }
}
