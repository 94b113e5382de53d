/*
 * Resets, through reflection, the private fields of the app's singletons, then calls the
 * application's onCreate again. ProfileManager and InboxStore keep their instances but lose their
 * contents, while the other singletons' static fields, including the EncryptedStreams key, are set
 * to null.
 */
package com.cylara.mobiaudit.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import api.AppSession;
import auth.oauth.OAuthManager;
import com.cylara.mobiaudit.quotas.QuotaManager;
import storage.EncryptedStreams;

/**
 * A new process for the tests: the app's singletons forget what they hold in memory and the
 * application starts again on the files and preferences left on disk.
 */
public final class AppRestart {

    public static void run() throws Exception {
        // ProfileManager keeps its instance. Its lists, active id, migration flag and listener are
        // reset, and it is marked as not loaded.
        ProfileManager profiles = ProfileManager.getInstance();
        set(profiles, "profiles", new ArrayList<>());
        set(profiles, "profilesById", new HashMap<>());
        set(profiles, "activeProfileId", null);
        set(profiles, "migratedFromLegacy", false);
        profiles.listener = null;
        profiles.loaded = false;
        ((Map<?, ?>) get(InboxStore.getInstance(), "inboxes")).clear();
        set(null, OfficeSettings.class, "instance", null);
        set(null, SurveyListModel.class, "instance", null);
        set(null, SurveyListModel.class, "visibleSurveys", new ArrayList<>());
        set(null, EncryptedStreams.class, "key", null);
        set(null, OAuthManager.class, "instance", null);
        set(null, QuotaManager.class, "instance", null);
        set(null, AppSession.class, "instance", null);
        // This runs only after every field above is reset, so onCreate starts from emptied
        // singletons. The InboxStore map is cleared in place rather than replaced.
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static Object get(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class. A field inherited from a superclass is
        // not found and throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        set(owner, owner.getClass(), name, value);
    }

    /**
     * owner is null for static fields, which is why the declaring class is passed separately.
     */
    private static void set(Object owner, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
