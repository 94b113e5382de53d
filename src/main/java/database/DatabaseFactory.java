/*
 * Opens or creates the per-profile tracking database, keyed with the profile's geo-tracking
 * password, makes sure the tracking table exists, and wraps the connection in a DatabaseHandle
 * that the caller must close.
 */
package database;

import android.content.Context;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Profile;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The profile's geo-tracking database, keyed with its geo-tracking password: the "tracking" table
 * that GeoTrackingService fills and the sync sends.
 */
public class DatabaseFactory {

    static String name(String profileId) {
        return profileId + "_tracking.db";
    }

    public static DatabaseHandle createHandle(Context context, Profile profile) {
        // A null profile yields a null handle, which GeoTrackingService checks for.
        if (profile == null) {
            return null;
        }
        BaseApplication.loadSqlCipher(context);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name(profile.getId())),
                profile.getGeoTrackingDBPassword(), null);
        // Runs on every open; "if not exists" makes repeated runs a no-op.
        db.execSQL("create table if not exists tracking (time text, type text, lat real, lon real, accuracy real, surveyid text)");
        return new DatabaseHandle(db);
    }

    public static void deleteDatabase(String profileId) {
        BaseApplication.getAppContext().deleteDatabase(name(profileId));
    }
}
