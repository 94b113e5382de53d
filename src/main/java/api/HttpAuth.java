package api;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Profile;

import java.util.concurrent.CountDownLatch;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;

import util.HttpRequest;

/**
 * Signs the requests of an OAuth profile with its access token; the other profiles send their
 * credentials in the body. Runs off the main thread: a token that must be refreshed is waited
 * for. A token that can't be had is thrown as a RuntimeException around its
 * AuthorizationException.
 */
public class HttpAuth {

	public static void authorize(HttpRequest request, Profile profile) {
		if (profile.isOAuth()) {
			request.setHeader("X-SM-AuthorizationToken", getAuthToken(profile.getId()));
		}
	}

	/**
	 * A fresh access token of the profile's stored sign-in (the running sign-in's for a profile not
	 * saved yet); the refreshed state is stored again.
	 */
	public static String getAuthToken(String profileId) {
		if (profileId == null) {
			profileId = "RUNNING_AUTH_PROCESS";
		}
		AuthState state = BaseApplication.getInstance().getSessionManager().get(profileId);
		if (state == null) {
			throw new RuntimeException(AuthorizationException.TokenRequestErrors.INVALID_GRANT);
		}
		return freshToken(profileId, state);
	}

	/**
	 * A fresh access token of the sign-in state stored under the key, refreshed when it has
	 * expired; the refreshed state is stored again under the same key.
	 */
	static String freshToken(String key, AuthState state) {
		final String[] token = new String[1];
		final AuthorizationException[] error = new AuthorizationException[1];
		final CountDownLatch done = new CountDownLatch(1);
		AuthorizationService service = new AuthorizationService(BaseApplication.getAppContext());
		try {
			state.performActionWithFreshTokens(service, new AuthState.AuthStateAction() {
				@Override
				public void execute(String accessToken, String idToken, AuthorizationException ex) {
					token[0] = accessToken;
					error[0] = ex;
					done.countDown();
				}
			});
			done.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} finally {
			service.dispose();
		}
		if (error[0] != null) {
			throw new RuntimeException(error[0]);
		}
		BaseApplication.getInstance().getSessionManager().put(key, state);
		return token[0];
	}
}
