/*
 * Runs on the main thread and loads the task's URL in its WebView, adding the fetched
 * authorization headers to that request.
 */
package com.cylara.mobiaudit.opportunities;

import java.util.HashMap;

class LoadPageWithHeadersTask implements Runnable {

	final HashMap<String, String> headers;
	final LoadPageTask loadPageTask;

	LoadPageWithHeadersTask(final LoadPageTask loadPageTask, final HashMap<String, String> headers) {
		this.loadPageTask = loadPageTask;
		this.headers = headers;
	}

	@Override
	public void run() {
		loadPageTask.webView.loadUrl(loadPageTask.url, headers);
	}
}
