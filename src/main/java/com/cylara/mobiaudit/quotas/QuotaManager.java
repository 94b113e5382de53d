/*
 * Opens a profile's quota database on the first request and returns the same helper on every later
 * one, under the manager's lock. The singleton is created lazily.
 */
package com.cylara.mobiaudit.quotas;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.model.ProfileManager;

import java.util.HashMap;

/**
 * Keeps one open quota database per profile. Each file is named after the profile id, so
 * Context.getDatabasePath places it in the app's database folder, and it is keyed with the
 * profile's password.
 */
public class QuotaManager {

    private static QuotaManager instance;

    private final HashMap<String, QuotaDatabaseHelper> databases = new HashMap<String, QuotaDatabaseHelper>();

    public static synchronized QuotaManager getInstance() {
        if (instance == null) {
            instance = new QuotaManager();
        }
        return instance;
    }

    public synchronized QuotaDatabaseHelper getQuotaDatabase(String profileId) {
        QuotaDatabaseHelper dbh = databases.get(profileId);
        if (dbh == null) {
            String password = ProfileManager.getInstance().getProfile(profileId).getPassword();
            // The trailing underscore is part of the file name, so profile p1 opens database
            // "p1_". The password is read once, when the helper is created.
            dbh = new QuotaDatabaseHelper(BaseApplication.getAppContext(), profileId + "_", password);
            databases.put(profileId, dbh);
        }
        return dbh;
    }
}
