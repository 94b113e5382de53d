package com.cylara.maj.view;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cylara.mobiaudit.MobiAudit;

/**
 * The MobiAuditJobs bridge of the web screen. The page's calls arrive off the UI thread and are
 * run on it; after destroy they are ignored.
 */
public class MAJWebJSStuff {

    private final MobiAudit mobiAudit;
    private final WebFragment fragment;
    private volatile boolean destroyed;

    public MAJWebJSStuff(MobiAudit mobiAudit, WebView webView, WebFragment fragment) {
        this.mobiAudit = mobiAudit;
        this.fragment = fragment;
    }

    public void destroy() {
        destroyed = true;
    }

    private void runOnUi(Runnable task) {
        if (!destroyed && mobiAudit != null) {
            mobiAudit.runOnUiThread(task);
        }
    }

    /**
     * The page had no handler for the back button.
     */
    @JavascriptInterface
    public void backNotHandled() {
        runOnUi(new Runnable() {
            public void run() {
                fragment.goBackOrExit();
            }
        });
    }

    @JavascriptInterface
    public void showDatePicker(final String pattern, final int year, final int month, final int day) {
        runOnUi(new Runnable() {
            public void run() {
                fragment.showDatePicker(pattern, year, month, day);
            }
        });
    }

    @JavascriptInterface
    public void showTimePicker(final String pattern, final int hours, final int minutes) {
        runOnUi(new Runnable() {
            public void run() {
                fragment.showTimePicker(pattern, hours, minutes);
            }
        });
    }

    @JavascriptInterface
    public void hideLoading() {
        runOnUi(new Runnable() {
            public void run() {
                fragment.hideLoading();
            }
        });
    }

    @JavascriptInterface
    public void setCloseItemVisible(final boolean visible) {
        runOnUi(new Runnable() {
            public void run() {
                fragment.setCloseItemVisible(visible);
            }
        });
    }

    @JavascriptInterface
    public void showActivityMenu() {
        runOnUi(new Runnable() {
            public void run() {
                fragment.showActivityMenu();
            }
        });
    }

    @JavascriptInterface
    public void openProfilePage() {
        runOnUi(new Runnable() {
            public void run() {
                fragment.verifyActiveProfile();
            }
        });
    }

    @JavascriptInterface
    public void retry() {
        runOnUi(new Runnable() {
            public void run() {
                fragment.handleRetry();
            }
        });
    }

    @JavascriptInterface
    public void syncCookies() {
        runOnUi(new Runnable() {
            public void run() {
                fragment.syncCookiesIfNeeded();
            }
        });
    }

    @JavascriptInterface
    public void openExternalUrl(String url) {
        if (!destroyed) {
            fragment.openExternalUrl(url);
        }
    }
}
