/*
 * Caches AppAuth states by key in a map and writes each one through to a private preferences file
 * named "session_" plus the given name. get falls back to restore, which reads and deserializes
 * the stored JSON and caches the result. All methods are synchronized on the instance.
 */
package session;

import android.content.Context;
import android.content.SharedPreferences;

import net.openid.appauth.AuthState;

import org.json.JSONException;

import java.util.HashMap;

/**
 * Keeps the AppAuth state of each sign-in, under a profile id or under "RUNNING_AUTH_PROCESS"
 * while a sign-in runs, in memory and in the app's private preferences so it outlives the
 * process.
 */
public class SessionManager {
    private final SharedPreferences prefs;
    private final HashMap<String, AuthState> sessions = new HashMap<String, AuthState>();

    public SessionManager(String name, Context context) {
        prefs = context.getSharedPreferences("session_" + name, Context.MODE_PRIVATE);
    }

    /**
     * state must not be null, because it is serialized at once. apply stores it asynchronously,
     * while the in-memory copy is visible immediately.
     */
    public synchronized void put(String key, AuthState state) {
        sessions.put(key, state);
        prefs.edit().putString(key, state.jsonSerializeString()).apply();
    }

    public synchronized AuthState get(String key) {
        AuthState state = sessions.get(key);
        // Reaches the preferences only on a cache miss.
        return state != null ? state : restore(key);
    }

    /** Reads the stored state again; null when there is none. */
    public synchronized AuthState restore(String key) {
        String json = prefs.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            // Each restore replaces the cached object, so code holding the earlier instance no
            // longer shares it with get.
            AuthState state = AuthState.jsonDeserialize(json);
            sessions.put(key, state);
            return state;
        } catch (JSONException e) {
            // Unreadable JSON is logged and treated as absent, but it stays in the preferences
            // until clearSession.
            e.printStackTrace();
            return null;
        }
    }

    public synchronized void clearSession(String key) {
        sessions.remove(key);
        prefs.edit().remove(key).apply();
    }
}
