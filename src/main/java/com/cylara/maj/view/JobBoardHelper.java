package com.cylara.maj.view;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cylara.mobiaudit.BaseApplication;

/**
 * Tells the job-board page that it runs inside the app through the RMAndroidNativeApp object.
 */
public class JobBoardHelper {

    private final WebView webView;

    public JobBoardHelper(WebView webView) {
        this.webView = webView;
    }

    @SuppressLint("JavascriptInterface")
    public void start() {
        webView.addJavascriptInterface(this, "RMAndroidNativeApp");
    }

    public void destroy() {
        webView.removeJavascriptInterface("RMAndroidNativeApp");
    }

    @JavascriptInterface
    public String getAppVersion() {
        return BaseApplication.getVersionName();
    }
}
