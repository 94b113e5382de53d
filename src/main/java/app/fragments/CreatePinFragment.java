/*
 * Collects a new numeric PIN twice, then creates or reuses a profile for the given server URL and
 * account UUID and stores the PIN on it. The confirm button or save menu calls onConfirmPin, which
 * validates and hands off to startProcess. From there proceed goes either straight to
 * savePrefsAndCreateProfile (lock-screen mode) or first through the permission request and
 * location check. The profile work runs on a background thread, which posts its finish step back
 * to the main thread. The busy flag, the pin field and the loading dialog tagged "DIALOG_LOADING"
 * are shared across these steps, and the fragment must be built by newInstance so onCreate finds
 * its arguments.
 */
package app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.OfficeSettings;
import com.cylara.mobiaudit.model.ProfileManager;

import dialogs.DialogOwner;
import dialogs.FragmentHost;
import dialogs.MessageDialog;
import dialogs.LoadingDialog;

import localization.Localizer;

import net.openid.appauth.AuthState;

import permissions.OnPermissionGranted;

import java.util.Arrays;
import java.util.HashSet;

public class CreatePinFragment extends Fragment implements DialogOwner, FragmentHost {
    /**
     * Assigned in onCreateView; onConfirmPin and proceed read the PIN fields and window token from
     * it.
     */
    View rootView;
    private String username;
    private String url;
    private String velocityUuid;
    private String pin;
    /**
     * Re-entry guard set by startProcess and cleared on each failure path or when the background
     * creation finishes on the main thread.
     */
    private boolean busy = false;
    /**
     * Chooses both the path in proceed and the finish step: LockScreen.onPinCreated when true,
     * MobiAudit.resetToInbox when false.
     */
    private boolean lockScreen;
    /**
     * Set by validatePin only when both PINs pass every rule but differ; onConfirmPin reads it to
     * pick the message, then resets it to false.
     */
    private boolean pinMismatch;
    /**
     * Holds the most recently started profile-creation thread.
     */
    private Thread loadThread;

    /**
     * Registers a one-shot permission callback that runs checkLoginAndProceed and then unregisters
     * itself, then asks the activity for permissions. The callback must be set before
     * requestPermissions so a grant is not missed. Requires the host activity to be MobiAudit.
     */
    private void startLoginFlow() {
        MobiAudit activity = (MobiAudit) getActivity();
        activity.setPermissionCallback(new OnPermissionGranted() {
            @Override
            public void onPermissionGranted() {
                checkLoginAndProceed();
                activity.setPermissionCallback(null);
            }
        });
        activity.requestPermissions();
    }

    /**
     * Any PIN in this set is rejected even when it meets the length and distinct-digit rules,
     * whether it appears in the first or the repeat field.
     */
    private static final HashSet<String> commonPins = new HashSet<String>(Arrays.asList("1234", "1212", "1004", "4321", "2001"));

    /**
     * The three string keys must all be present for onCreate to read any argument, so this factory
     * is the expected way to build the fragment.
     */
    public static CreatePinFragment newInstance(String username, String serverUrl, String velocityUuid, boolean lockscreen) {
        CreatePinFragment f = new CreatePinFragment();
        Bundle args = new Bundle();
        args.putString("ARG_USERNAME", username);
        args.putString("ARG_URL", serverUrl);
        args.putString("ARG_VELOCITY_UUID", velocityUuid);
        args.putBoolean("ARG_LOCKSCREEN", lockscreen);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // If any of the three string keys is missing, no argument is read at all, including the
        // lock-screen flag, which then stays false.
        if (args != null && args.containsKey("ARG_USERNAME") && args.containsKey("ARG_URL") && args.containsKey("ARG_VELOCITY_UUID")) {
            username = args.getString("ARG_USERNAME", "");
            url = args.getString("ARG_URL", "");
            velocityUuid = args.getString("ARG_VELOCITY_UUID", "");
            lockScreen = args.getBoolean("ARG_LOCKSCREEN", false);
        }
    }

    private String getMyString(String key) {
        return Localizer.getInstance().getString(key);
    }

    @Override
    public String getTitle() {
        return getMyString("title_create_pin_ifield");
    }

    @Override
    public int getFragmentId() {
        return 34;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.create_pin_profile_fragment, menu);
        setMenuTitles(menu);
        menu.findItem(R.id.menu_save).setTitle(getMyString("R.string.button_add_profile_ipsos"));
        menu.removeItem(R.id.menu_instructions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BaseApplication.getInstance().applyPreferredLocale();
        rootView = inflater.inflate(R.layout.settings_profiles_create_pin, container, false);
        // Must run before the substitution below: it writes the instruction text joined by
        // "<br/><br/>", which is then read back, gets %username% replaced, and is parsed as HTML
        // so the breaks render as line breaks.
        setupLayoutStrings(rootView);

        TextView pinTextField = rootView.findViewById(R.id.pinTextField);
        pinTextField.setText(Html.fromHtml(pinTextField.getText().toString().replace("%username%", username)));

        EditText pinEnterField = rootView.findViewById(R.id.pinEnterField);
        pinEnterField.requestFocus();

        Button pinButton = rootView.findViewById(R.id.pinConfirmBtn);
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmPin();
            }
        });

        // Enables onCreateOptionsMenu, which supplies the save item that onOptionsItemSelected
        // routes to onConfirmPin.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            onConfirmPin();
        } else if (item.getItemId() == R.id.menu_instructions) {
            showInstructions();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setMenuTitles(Menu menu) {
        menu.findItem(R.id.menu_instructions).setTitle(getMyString("R.string.button_instructions"));
        menu.findItem(R.id.menu_save).setTitle(getMyString("R.string.button_add"));
    }

    private void showError(String msg) {
        showErrorDialog(msg, null);
    }

    /**
     * Shows a MessageDialog with an optional exception attached; showError passes null for it.
     */
    private void showErrorDialog(String message, Exception e) {
        FragmentActivity activity = getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        MessageDialog newFragment = MessageDialog.newInstance();

        newFragment.setTitle(getMyString("R.string.title_error"));
        newFragment.setMessage(message);
        newFragment.setException(e);
        newFragment.setButtonText(getMyString("R.string.button_ok"));
        newFragment.show(fm, "message_error");
    }

    /**
     * Returns true only when both entries have at least 4 characters, are all digits, have at
     * least 3 distinct digits, are not in commonPins, and are equal. For example "1357"/"1358"
     * passes every rule but differs, so pinMismatch becomes true. "1234"/"1234" is in commonPins
     * and "1122" has only 2 distinct digits, so both fail without setting the flag.
     */
    private boolean validatePin(String pin1, String pin2) {
        if (pin1.length() >= 4 &&
                pin2.length() >= 4 &&
                isNumeric(pin1) && isNumeric(pin2) &&
                hasEnoughDistinctChars(pin1) && hasEnoughDistinctChars(pin2) &&
                !commonPins.contains(pin1) && !commonPins.contains(pin2)
        ) {
            if (pin1.equals(pin2)) {
                return true;
            }

            pinMismatch = true;
            return false;
        }

        return false;
    }

    /**
     * Counts distinct characters with a set: "1123" gives {1,2,3}, size 3, true; "1112" gives
     * {1,2}, size 2, false.
     */
    private boolean hasEnoughDistinctChars(String pin) {
        HashSet<Character> set = new HashSet<Character>();

        for (int i = 0; i < pin.length(); i++) {
            set.add(pin.charAt(i));
        }

        return set.size() >= 3;
    }

    private void setupLayoutStrings(View view) {
        String layoutText = getMyString("profile_create_pin_instruction_ifield_1") +
                "<br/><br/>" +
                getMyString("profile_create_pin_instruction_ifield_2");
        TextView pinTextField = view.findViewById(R.id.pinTextField);
        pinTextField.setText(layoutText);

        EditText enterHint = view.findViewById(R.id.pinEnterField);
        enterHint.setHint(getMyString("profile_create_pin_hint_enter_pin_ifield"));

        EditText repeatHint = view.findViewById(R.id.pinRepeatField);
        repeatHint.setHint(getMyString("profile_create_pin_hint_repeat_pin_ifield"));

        Button button = view.findViewById(R.id.pinConfirmBtn);
        button.setText(getMyString("profile_create_pin_confirm_button_ifield"));
    }

    /**
     * Fieldwork offices skip the location check and go straight to profile creation. Otherwise a
     * loading dialog stays up until LocationChecker reports back.
     */
    private void checkLoginAndProceed() {
        OfficeSettings os = OfficeSettings.getInstance();
        if (os.isFieldwork()) {
            savePrefsAndCreateProfile();
            return;
        }

        showLoading(getMyString("R.string.message_loading"));

        LocationChecker locationChecker = new LocationChecker(getActivity());
        locationChecker.setCallback(new LocationChecker.LocationCheckCallback() {
            @Override
            public void onResult(final boolean result) {
                // The result is posted to the main looper because it touches dialogs and the busy
                // flag, and the callback thread is not guaranteed to be the main one.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Dismisses this check's dialog before savePrefsAndCreateProfile shows its
                        // own under the same tag.
                        dismissLoadingDialog();
                        if (result) {
                            savePrefsAndCreateProfile();
                        } else {
                            // A failed check clears busy so the user can confirm the PIN again.
                            busy = false;
                        }
                    }
                });
            }
        });
        // The check only starts when a URL was supplied.
        if (!"".equals(url)) {
            locationChecker.checkLocationAccess(url);
        }
    }

    private void showInstructions() {
        MobiAudit mainActivity = (MobiAudit) getActivity();
        mainActivity.showSupportDialog();
    }

    /**
     * Guards against re-entry. busy is cleared again only when proceed reports failure, when the
     * location check fails or no profile creation starts, or later when the creation completes.
     */
    private void startProcess() {
        if (busy) return;
        busy = true;

        boolean ok = proceed();
        if (!ok) busy = false;
    }

    /**
     * Hides the soft keyboard before any dialog appears. Lock-screen mode skips permissions and
     * the location check. It returns true on both paths, so busy is left for the later steps to
     * clear.
     */
    private boolean proceed() {
        if (rootView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getApplicationWindowToken(), 0);
        }

        if (!lockScreen) {
            startLoginFlow();
        } else {
            savePrefsAndCreateProfile();
        }

        return true;
    }

    private boolean isNumeric(String str) {
        return TextUtils.isDigitsOnly(str);
    }

    /**
     * On success the PIN is kept in the field for the background thread to read. On failure, one
     * message is picked by pinMismatch and the flag is reset, so the next attempt starts clean.
     */
    private void onConfirmPin() {
        String enteredPin = ((TextView) rootView.findViewById(R.id.pinEnterField)).getText().toString();
        String confirmPin = ((TextView) rootView.findViewById(R.id.pinRepeatField)).getText().toString();

        if (validatePin(enteredPin, confirmPin)) {
            pin = enteredPin;
            startProcess();
        } else {
            String errorMessage = getMyString(pinMismatch ? "profile_create_pin_mismatch_ifield" : "profile_create_pin_validation_failed_ifield");
            showError(errorMessage);
            pinMismatch = false;
        }
    }

    /**
     * savePrefsAndCreateProfile uses a false result to clear busy and stop before any preference
     * or profile is written.
     */
    public boolean showLoadingSafely(String message) {
        FragmentActivity activity = getActivity();

        // Returns false without showing anything when the activity is gone or finishing, when
        // fm.isStateSaved() is true, or when show throws IllegalStateException.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }

        FragmentManager fm = activity.getSupportFragmentManager();

        if (fm.isStateSaved()) {
            return false;
        }

        try {
            showLoading(message);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * The dialog cannot be cancelled by the user, so only a dismissLoadingDialog lookup of the
     * "DIALOG_LOADING" tag removes it.
     */
    public void showLoading(String message) {
        LoadingDialog dialog = new LoadingDialog();
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show(getActivity().getSupportFragmentManager(), "DIALOG_LOADING");
    }

    /**
     * Writes the auto-sync preference before creating the profile. The default comes from the
     * pref_auto_sync_default resource, except that office country code "MX" forces "wifi". apply()
     * writes asynchronously, so creation does not wait for the disk.
     */
    private void savePrefsAndCreateProfile() {
        if (!showLoadingSafely(getMyString("R.string.message_loading"))) {
            busy = false;
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String autoSyncDefault = getString(R.string.pref_auto_sync_default);
        String country = OfficeSettings.getInstance().getOffice().getCountryCode();
        if ("MX".equals(country)) {
            autoSyncDefault = "wifi";
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_auto_sync", autoSyncDefault);
        editor.apply();

        createProfileInBackground();
    }

    /**
     * The thread reads username, url, pin and velocityUuid into locals when it starts. Every saved
     * OAuth profile whose URL equals url and whose UUID is null or equal to velocityUuid gets its
     * cookie store cleared, and the last such match is reused. Only when none matches is a new
     * "VELOCITY" profile created. The UUID, OAuth flag and PIN are then set, and the profiles are
     * saved and logged.
     */
    private void createProfileInBackground() {
        loadThread = new Thread() {
            @Override
            public void run() {
                String username = CreatePinFragment.this.username;
                String url = CreatePinFragment.this.url;
                String pin = CreatePinFragment.this.pin;
                String velocityUuid = CreatePinFragment.this.velocityUuid;

                ProfileManager profileManager = ProfileManager.getInstance();
                String newProfileId = null;
                for (Profile profile : profileManager.getProfiles()) {
                    if (profile.isOAuth() &&
                            (profile.getVelocityUserUuid() == null || profile.getVelocityUserUuid().equals(velocityUuid)) &&
                            profile.getUrl().equals(url)) {
                        profile.setCookieStore(null);
                        newProfileId = profile.getId();
                    }
                }

                if (newProfileId == null) {
                    newProfileId = profileManager.createProfile(username, "VELOCITY", url);
                }
                profileManager.setVelocityUserUuid(newProfileId, velocityUuid);
                profileManager.setProfileOAuth(newProfileId, true);
                profileManager.setPin(newProfileId, pin);
                profileManager.saveProfiles();
                ActivityLog.log(newProfileId, "0", "PRF CRT", "Profile Created.");

                // Hand the pending authorization over to the new profile
                AuthState process = BaseApplication.getInstance().getSessionManager().get("RUNNING_AUTH_PROCESS");
                if (process != null) {
                    BaseApplication.getInstance().getSessionManager().put(newProfileId, process);
                }

                // UI work and the busy reset are posted to the main thread. The cast for the
                // finish step depends on lockScreen, so the host must be LockScreen in lock-screen
                // mode and MobiAudit otherwise.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        busy = false;
                        if (lockScreen) {
                            LockScreen lockScreen = (LockScreen) getActivity();
                            lockScreen.onPinCreated();
                        } else {
                            MobiAudit mobiaudit = (MobiAudit) getActivity();
                            mobiaudit.resetToInbox();
                        }
                    }
                });
            }
        };
        loadThread.start();
    }

    /**
     * Any exception, including the NullPointerException thrown when the fragment has no activity,
     * is caught and printed, so this is harmless to call when no dialog is showing.
     */
    public void dismissLoadingDialog() {
        try {
            LoadingDialog dialogHelper = ((LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING"));
            if (dialogHelper != null) {
                dialogHelper.dismissAllowingStateLoss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
