/*
 * Each bridge call parses the page's string arguments into numbers, runs one query on the
 * profile's helper and turns the resulting cursor into JSON with toJson. The helper comes from
 * QuotaManager once, in the constructor, so every call shares that profile's open database.
 */
package com.cylara.mobiaudit.quotas;

import android.app.Activity;
import android.database.Cursor;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cylara.mobiaudit.dao.Profile;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The JSNativeQuotas bridge of the quota report page. Each query answers with a JSON array of
 * rows, one object per row keyed by column name, read from the profile's quota database. The
 * counts include the completions recorded on the device and not yet synced.
 */
public class QuotasJSStuff {

    private final Activity activity;
    private final QuotaDatabaseHelper dbh;

    public QuotasJSStuff(Activity activity, Profile profile, WebView webView) {
        this.activity = activity;
        this.dbh = QuotaManager.getInstance().getQuotaDatabase(profile.getId());
    }

    @JavascriptInterface
    public String getFamilies(String clientId) {
        // Ids arrive from JavaScript as strings. A null or non-numeric id makes Long.parseLong
        // throw NumberFormatException.
        return toJson(dbh.queryFamilies(Long.parseLong(clientId)));
    }

    /**
     * For a higher-level client the progress of every location in the location's group is summed.
     */
    @JavascriptInterface
    public String getQuotaProgress(String clientId, String locationId, String familyId) {
        long client = Long.parseLong(clientId);
        // isHigherLevel is checked on every call, so whether progress is summed follows what the
        // database says for the client at that moment.
        return toJson(dbh.queryQuotaProgress(client, Long.valueOf(locationId), familyId, dbh.isHigherLevel(client)));
    }

    /**
     * familyId may be null for the targets of every family.
     */
    @JavascriptInterface
    public String getCompletionTargets(String clientId, String locationId, String familyId) {
        // familyId is passed on as a string here, unlike in getLocationGroupTargets, where it must
        // parse as a number.
        return toJson(dbh.queryCompletionTargetsByLocation(Long.parseLong(clientId), Long.valueOf(locationId), familyId));
    }

    @JavascriptInterface
    public String getLocationGroupTargets(String clientId, String locationId, String familyId) {
        // All three ids must be numeric here, so a null familyId is rejected. This bridge always
        // passes true as the last argument.
        return toJson(dbh.queryLocationGroupTargets(Long.parseLong(clientId), Long.parseLong(locationId),
            Long.parseLong(familyId), true));
    }

    @JavascriptInterface
    public void close() {
        activity.finish();
    }

    /**
     * Reads the cursor from its current position to the end and then closes it, so each cursor
     * serves one call. Values keep their SQLite type: a row with id 7, share 0.5 and name "A"
     * becomes {"id":7,"share":0.5,"name":"A"}.
     */
    private static String toJson(Cursor cursor) {
        JsonArray rows = new JsonArray();
        while (cursor.moveToNext()) {
            JsonObject row = new JsonObject();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String name = cursor.getColumnName(i);
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL:
                        // Gson stores a null element as JsonNull, so the key still appears in the
                        // row with the value null.
                        row.add(name, null);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        row.addProperty(name, cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row.addProperty(name, cursor.getDouble(i));
                        break;
                    default:
                        // Text columns, and any type not matched above, are read with getString.
                        row.addProperty(name, cursor.getString(i));
                }
            }
            rows.add(row);
        }
        cursor.close();
        return rows.toString();
    }
}
