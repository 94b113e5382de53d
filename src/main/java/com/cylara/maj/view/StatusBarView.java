package com.cylara.maj.view;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;

/**
 * The error bar of the web screen: a message, which reloads the page when tapped, and the logout
 * and retry buttons.
 */
public class StatusBarView {

    private View bar;
    private TextView message;
    private Button logout;
    private Button retry;

    public void attach(View root) {
        bar = root.findViewById(R.id.status_bar);
        message = root.findViewById(R.id.status_message);
        logout = root.findViewById(R.id.status_logout);
        retry = root.findViewById(R.id.status_retry);
    }

    public void setReloadListener(View.OnClickListener listener) {
        message.setOnClickListener(listener);
    }

    public void setRetryListener(View.OnClickListener listener) {
        retry.setOnClickListener(listener);
    }

    public void setLogoutVisible(boolean visible) {
        logout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void setLogoutLabel(String text) {
        logout.setText(text);
    }

    public void setRetryLabel(String text) {
        retry.setText(text);
    }

    public void show() {
        bar.setVisibility(View.VISIBLE);
    }

    public void hide() {
        bar.setVisibility(View.GONE);
    }
}
