package api;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Profile;

import net.openid.appauth.AuthState;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.NoClientAuthentication;

import java.util.HashMap;

import session.SessionManager;

/**
 * Client authentication and bearer headers for the OAuth sign-in. The app is a public client,
 * so its token requests carry no client secret.
 */
public class OAuthAuthorization {

    public static ClientAuthentication get() {
        return NoClientAuthentication.INSTANCE;
    }

    /**
     * The Authorization header for the profile's server, from its stored AppAuth state (or the
     * running sign-in's, for a profile not saved yet), refreshing the access token when it has
     * expired. Runs off the main thread. A refused refresh is thrown as a RuntimeException whose
     * cause is the AuthorizationException; without a stored state no header is sent.
     */
    public static HashMap<String, String> fetchHeaders(Profile profile) {
        HashMap<String, String> headers = new HashMap<String, String>();
        SessionManager sessionManager = BaseApplication.getInstance().getSessionManager();
        String key = profile.getId();
        AuthState state = key != null ? sessionManager.get(key) : null;
        if (state == null) {
            key = "RUNNING_AUTH_PROCESS";
            state = sessionManager.get(key);
        }
        if (state == null) {
            return headers;
        }

        headers.put("Authorization", "Bearer " + HttpAuth.freshToken(key, state));
        return headers;
    }
}
