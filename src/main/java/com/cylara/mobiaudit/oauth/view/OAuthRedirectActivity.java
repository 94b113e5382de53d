/*
 * A screen without UI that forwards the intent it was started with and always finishes itself. It
 * chooses between two routes: a URI goes to AppAuth's response handling, and anything else goes to
 * OAuthManager, followed by a return to the main activity.
 */
package com.cylara.mobiaudit.oauth.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cylara.mobiaudit.ConfigurableApplication;

import app.fragments.AddProfileFragment;
import auth.oauth.OAuthManager;
import net.openid.appauth.AuthorizationManagementActivity;

/**
 * Receives the end of the browser sign-in. The browser's redirect (com.example.surveys://oauthlogin
 * with the code) goes on to AppAuth, which returns the response to the activity that started the
 * login (request 3333). The legacy completion / cancel intent is handed to OAuthManager, which
 * keeps the state under "RUNNING_AUTH_PROCESS", and the main activity is brought back to resume
 * the sign-in.
 */
public class OAuthRedirectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the browser redirect is expected to carry a data URI. The completion and cancel
        // intents are told apart from it by having none.
        Uri redirect = getIntent().getData();
        if (redirect != null) {
            startActivity(AuthorizationManagementActivity.createResponseHandlingIntent(this, redirect));
        } else {
            OAuthManager.getInstance().handleRedirectIntent(getIntent());
            Intent main = new Intent(this, ConfigurableApplication.mainActivityClass);
            // CLEAR_TOP together with SINGLE_TOP reuses a running main activity and drops the
            // activities above it. The running instance then gets the intent in onNewIntent
            // instead of a second copy being created.
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Marks this launch for AddProfileFragment as a return from sign-in.
            main.putExtra(AddProfileFragment.backFromAuthKey, true);
            startActivity(main);
        }
        // Finishing in both branches keeps this activity off the back stack.
        finish();
    }
}
