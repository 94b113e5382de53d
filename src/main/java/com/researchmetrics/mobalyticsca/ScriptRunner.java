/*
 * Runs JavaScript in the given WebView and discards its result by passing no callback.
 */
package com.researchmetrics.mobalyticsca;

import android.webkit.WebView;

public class ScriptRunner {

    public static void evaluate(WebView webView, String script) {
        webView.evaluateJavascript(script, null);
    }
}
