/*
 * Runs the login on a new thread into a fresh cookie store, then posts the outcome through a
 * main-looper Handler, so the callback never runs on the worker thread.
 */
package cookies;

import android.os.Handler;
import android.os.Looper;

import com.cylara.mobiaudit.dao.Profile;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

import api.MobiAuditApi;

/**
 * Signs the profile in to its server in the background and hands the session cookies on.
 */
public class CookieSyncHelper {

	public interface CookieSyncCallback {
		/**
		 * Called on the main thread; store is null when the sign-in failed.
		 */
		void onSynced(CookieStore store);
	}

	public static void sync(final Profile profile, final CookieSyncCallback callback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				CookieStore store = new BasicCookieStore();
				try {
					if (profile.isOAuth()) {
						MobiAuditApi.oauthLogin(profile, store);
					} else {
						MobiAuditApi.loginWithCredentials(profile.getUsername(), profile.getPassword(), profile.getUrl(), store);
					}
				} catch (Exception e) {
					e.printStackTrace();
					store = null;
				}
				// Copied into a final local because the inner Runnable can only capture final
				// variables, and store is reassigned above.
				final CookieStore result = store;
				handler.post(new Runnable() {
					public void run() {
						callback.onSynced(result);
					}
				});
			}
		}).start();
	}
}
