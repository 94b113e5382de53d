package com.cylara.maj.view;

import android.webkit.WebView;

import com.cylara.mobiaudit.MobiAudit;

public interface JobBoardHelperFactory {
    JobBoardHelper create(MobiAudit mobiAudit, WebFragment fragment, WebView webView);
}
