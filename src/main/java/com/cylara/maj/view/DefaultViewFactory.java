package com.cylara.maj.view;

import android.os.Bundle;
import android.webkit.WebView;

import com.cylara.mobiaudit.MobiAudit;

public class DefaultViewFactory implements ViewFactory {

    @Override
    public WebFragment createWebFragment(Bundle arguments) {
        WebFragment fragment = new WebFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public JobBoardHelper create(MobiAudit mobiAudit, WebFragment fragment, WebView webView) {
        return new JobBoardHelper(webView);
    }
}
