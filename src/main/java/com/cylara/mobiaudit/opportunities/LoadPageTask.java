/*
 * Runs on a worker thread and fetches authorization headers for the activity's profile, then hands
 * them to LoadPageWithHeadersTask on the main looper so the WebView loads the URL with them. An
 * AuthorizationException wrapped in a RuntimeException finishes the activity with RESULT_OK; any
 * other failure shows a connection toast and finishes on the UI thread.
 */
package com.cylara.mobiaudit.opportunities;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.HashMap;

import api.OAuthAuthorization;
import net.openid.appauth.AuthorizationException;

class LoadPageTask implements Runnable {

	final ApplyActivity activity;
	final WebView webView;
	final String url;

	LoadPageTask(final ApplyActivity activity, final WebView webView, final String url) {
		this.activity = activity;
		this.webView = webView;
		this.url = url;
	}

	@Override
	public void run() {
		try {
			HashMap<String, String> headers = OAuthAuthorization.fetchHeaders(activity.profile);
			// WebView calls must run on the main thread, hence the post instead of a direct load.
			new Handler(Looper.getMainLooper()).post(new LoadPageWithHeadersTask(this, headers));
		} catch (Exception e) {
			if ((e instanceof RuntimeException)
					&& e.getCause() != null
					&& e.getCause() instanceof AuthorizationException) {
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			} else {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, activity.getLocalizedString("R.string.sync_unable_to_connect_to_server") + " \n" + activity.getLocalizedString("R.string.sync_try_again"),
								Toast.LENGTH_SHORT).show();
						activity.finish();
					}
				});
			}
		}
	}
}
