package com.cylara.mobiaudit;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;

import app.fragments.CreatePinFragment;
import localization.Localizer;

/**
 * Asks for the PIN of the active profile when the app comes back after the lock timeout. A profile
 * without a PIN, or with the marker PIN that editing its sign-in leaves, gets one through
 * CreatePinFragment in lock-screen mode.
 */
public class LockScreen extends ToolbarActivity {
    public static final int RESULT_UNLOCKED = 12;
    public static final int RESULT_CANCELLED = 14;
    public static final int RESULT_PIN_CREATED = 16;

    private Profile profile;

    private String s(String key) {
        return Localizer.getInstance().getString(key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_screen);
        getToolbar().setTitle(getString(R.string.app_name));
        getToolbar().setSubtitle(s("R.string.title_lock_screen"));

        profile = ProfileManager.getInstance().getActiveProfile();
        if (profile == null) {
            profile = ProfileManager.getInstance().getActiveProfiles().get(0);
        }
        ((TextView) findViewById(R.id.lockText)).setText(s("R.string.message_enter_pin") + " " + profile.getProfileString());
        final EditText pinField = findViewById(R.id.lockPinField);
        Button unlock = findViewById(R.id.lockUnlockBtn);
        unlock.setText(s("R.string.button_unlock"));
        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPin(pinField.getText().toString());
            }
        });

        if ((profile.getPIN() == null || "VELOCITY".equals(profile.getPIN())) && savedInstanceState == null) {
            findViewById(R.id.lockPinPanel).setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.lock_container, CreatePinFragment.newInstance(profile.getUsername(), profile.getUrl(), profile.getVelocityUserUuid(), true))
                    .commit();
        }
    }

    private void checkPin(String pin) {
        if (pin.equals(profile.getPIN())) {
            BaseApplication.clearLockTime();
            setResult(RESULT_UNLOCKED);
            finish();
        } else {
            ((EditText) findViewById(R.id.lockPinField)).setText("");
            TextView error = findViewById(R.id.lockError);
            error.setText(s("R.string.message_wrong_pin"));
            error.setVisibility(View.VISIBLE);
        }
    }

    public void onPinCreated() {
        BaseApplication.clearLockTime();
        setResult(RESULT_PIN_CREATED);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELLED);
        finish();
    }
}
