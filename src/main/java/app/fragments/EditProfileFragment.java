/*
 * Lets the user change a stored profile's username, password and server URL, re-authenticate it
 * through OAuthManager, or remove it. Saving runs validateAndSave, which checks the fields and
 * normalizes the URL to https, then authenticate, whose success callback calls
 * saveProfileAndFinish to update the profile, move the pending auth state onto it, save, and
 * reopen the survey list. Deleting runs confirmDelete, which sets the deleting flag. The dialog
 * click then reaches onClick, which removes the profile and its identity data. The static
 * profileId must be set through setProfileId before onCreateView, and is carried across recreation
 * in the saved state.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.OfficeSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.opportunities.IdentityService;
import com.cylara.mobiaudit.tracking.GeoTrackingService;

import api.MobiAuditApi;

import auth.oauth.OAuthManager;

import dialogs.SharedListenerConfirmDialog;
import dialogs.LoadingDialog;
import dialogs.DialogOwner;
import dialogs.FragmentHost;
import dialogs.MessageDialog;

import localization.Localizer;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

/**
 * Edits or deletes the profile named by the static profileId. It also handles the delete
 * confirmation through the shared listener of SharedListenerConfirmDialog.
 */
public class EditProfileFragment extends Fragment implements DialogInterface.OnClickListener, DialogOwner, FragmentHost {

    private static final String TAG = "EditProfileFragment";
    /**
     * Static, so it is shared by every instance. setProfileId writes it and onSaveInstanceState
     * preserves it.
     */
    static String profileId;
    /**
     * Created in onCreateView and initialised with the stored profile's URL.
     */
    private ProfileFormHelper formHelper;
    View rootView;
    /**
     * Set true only by confirmDelete and restored from saved state. onClick uses it to choose
     * between removing the profile and saving the typed fields.
     */
    boolean deleting = false;

    private String getMyString(String key) {
        return Localizer.getInstance().getString(key);
    }

    @Override
    public String getTitle() {
        return getMyString("R.string.title_edit_profile");
    }

    @Override
    public int getFragmentId() {
        return 33;
    }

    /**
     * Saves the typed password unchanged with an empty account UUID; reached from onClick when
     * deleting is false.
     */
    private void saveProfile(final String profileUsername, String profilePassword, final String profileUrl) {
        saveProfileAndFinish(profileUsername, profilePassword, profileUrl, "");
    }

    /**
     * GeoTrackingService is stopped before the credentials change and started again at the end, so
     * tracking never runs against a half-updated profile. The PIN is set to the literal
     * "VELOCITY". The pending auth state is stored under profileId before saveProfiles. Auto-sync
     * and the survey list then start from the updated profile. Requires the host activity to be
     * MobiAudit.
     */
    private void saveProfileAndFinish(final String profileUsername, String profilePassword, final String profileUrl, final String velocityUuid) {
        Context currentContext = BaseApplication.getAppContext();
        Intent i = new Intent(currentContext, GeoTrackingService.class);
        BaseApplication.getAppContext().stopService(i);

        ProfileManager profileManager = ProfileManager.getInstance();
        profileManager.updateProfileCredentials(profileId, profileUsername, profilePassword, profileUrl);
        profileManager.setProfileOAuth(profileId, true);
        profileManager.setVelocityUserUuid(profileId, velocityUuid);
        profileManager.setPin(profileId, "VELOCITY");
        // the new sign-in is the profile's from now on
        AuthState process = BaseApplication.getInstance().getSessionManager().get("RUNNING_AUTH_PROCESS");
        if (process != null) {
            BaseApplication.getInstance().getSessionManager().put(profileId, process);
        }
        profileManager.saveProfiles();

        MobiAudit mainActivity = (MobiAudit) getActivity();
        mainActivity.autoSync(true);
        mainActivity.openSurveyList();
        GeoTrackingService.start();
    }

    private void setupLayoutStrings(View view) {
        EditText userName = view.findViewById(R.id.profileEditUsername);
        userName.setHint(getMyString("R.string.hint_username"));

        EditText password = view.findViewById(R.id.profileEditPassword);
        password.setHint(getMyString("R.string.hint_password"));

        EditText serverUrl = view.findViewById(R.id.profileURL);
        serverUrl.setHint(getMyString("R.string.hint_server_url_edit"));
    }

    /**
     * The static dialog id is set before the dialog is built, and this fragment is set as the
     * static listener before show, so onClick can recognise the confirmation.
     */
    private void confirmDelete() {
        FragmentActivity activity = getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();

        deleting = true;

        // Create the fragment and show it as a dialog.
        SharedListenerConfirmDialog.setDialogId("DIALOG_CONFIRM_DELETE_PROFILE");
        SharedListenerConfirmDialog newFragment = SharedListenerConfirmDialog.newInstance();
        newFragment.setTitle(getMyString("R.string.title_delete_profile"));
        newFragment.setMessage(getMyString("R.string.message_delete_profile"));
        newFragment.setConfirmText(getMyString("R.string.button_confirm"));
        newFragment.setCancelText(getMyString("R.string.button_cancel"));
        SharedListenerConfirmDialog.setListener(this);
        newFragment.show(fm, "confirmDialog");
    }

    /**
     * All three fields must be non-empty, otherwise a required-fields message is shown. The
     * password is checked here but is not passed on, since authenticate receives only the username
     * and URL.
     */
    private void validateAndSave() {
        String profileUsername = ((EditText) rootView.findViewById(R.id.profileEditUsername)).getText().toString();
        String profilePassword = ((EditText) rootView.findViewById(R.id.profileEditPassword)).getText().toString();
        String profileUrl = ((EditText) rootView.findViewById(R.id.profileURL)).getText().toString();

        if (profileUsername.length() == 0
                || profilePassword.length() == 0
                || profileUrl.length() == 0) {
            FragmentActivity activity = getActivity();
            FragmentManager fm = activity.getSupportFragmentManager();

            MessageDialog newFragment = MessageDialog.newInstance();
            newFragment.setTitle(getMyString("R.string.title_all_fileds_required"));
            newFragment.setMessage(getMyString("R.string.message_all_fields_required"));
            newFragment.setButtonText(getMyString("R.string.button_ok"));
            newFragment.show(fm, "dialog");
        } else if (AddProfileFragment.isValidUrl(profileUrl, (MobiAudit) getActivity())) {
            if (profileUrl.startsWith("http://")) {
                profileUrl = "https://" + profileUrl.substring(7);
            } else if (!profileUrl.startsWith("https://")) {
                profileUrl = "https://" + profileUrl;
            }

            if (profileUrl.endsWith("...")) {
                profileUrl = profileUrl.substring(0, profileUrl.length() - 2) + "cylara.com";
            }

            authenticate(profileUsername, profileUrl);
        }

    }

    /**
     * Shows the loading dialog and enables forced login before starting, so an existing session is
     * not silently reused. onIntent launches the returned login intent from the host activity.
     * Both result callbacks dismiss the loading dialog first.
     */
    private void authenticate(String username, String url) {
        OAuthManager auth = OAuthManager.getInstance();
        showLoading(getMyString("R.string.message_loading"));
        auth.enableForceLogin();
        auth.authenticate(url, new OAuthManager.AuthListener() {
            @Override
            public void onIntent(Intent intent) {
                OAuthManager.launchLogin(getActivity(), intent);
            }

            @Override
            public void onError(AuthorizationException ex) {
                dismissLoadingDialog();
                showMessage("show_authorization_failed_title_ifield", getMyString("show_authorization_failed_message_ifield"));
            }

            @Override
            public void onSuccess(String sourceName, String velocityUuid, String siteUrl) {
                dismissLoadingDialog();
                // The stored URL is the site URL from the auth result, not the typed URL. The password
                // saved is the literal "VELOCITY".
                saveProfileAndFinish(username, "VELOCITY", siteUrl, velocityUuid);
            }
        });
    }

    private void setMenuTitles(Menu menu) {
        menu.findItem(R.id.menu_delete).setTitle(getMyString("R.string.button_delete"));
        menu.findItem(R.id.menu_save).setTitle(getMyString("R.string.button_save"));
    }

    /**
     * titleKey is a localizer key, while message must already be localized text, as in the onError
     * call above.
     */
    private void showMessage(String titleKey, String message) {
        FragmentActivity activity = getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        MessageDialog newFragment = MessageDialog.newInstance();
        newFragment.setTitle(getMyString(titleKey));
        newFragment.setMessage(message);
        newFragment.setButtonText(getMyString("R.string.button_ok"));
        newFragment.show(fm, "dialog");
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(DialogInterface dialog, int which) {
        // Acts only when the shared dialog id is the delete confirmation's id, so clicks from
        // other users of the shared listener are ignored.
        if ("DIALOG_CONFIRM_DELETE_PROFILE".equals(SharedListenerConfirmDialog.getDialogId())) {
            if (deleting) {

                // Fetched before removeProfile so the background unregister still has the profile
                // object.
                final Profile profile = ProfileManager.getInstance().getProfile(profileId);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Runs off the main thread, queued before the removal's cleanup clears the sign-in.
                        MobiAuditApi.unregisterNotification(profile);
                        return null;
                    }
                }.executeOnExecutor(ProfileManager.removalExecutor);

                ProfileManager.getInstance().removeProfile(profileId);
                IdentityService.getInstance().removeProfileData(profileId);

                // When no active profile remains, the language override is cleared to the empty
                // string.
                if (ProfileManager.getInstance().getActiveProfiles().size() == 0) {
                    OfficeSettings settings = OfficeSettings.getInstance();
                    settings.setLanguageOverride("");
                }

                MobiAudit mainActivity = (MobiAudit) getActivity();
                mainActivity.openSurveyList();

            } else {
                String profileUsername = ((EditText) rootView.findViewById(R.id.profileEditUsername)).getText().toString();
                String profilePassword = ((EditText) rootView.findViewById(R.id.profileEditPassword)).getText().toString();
                String profileUrl = ((EditText) rootView.findViewById(R.id.profileURL)).getText().toString();
                saveProfile(profileUsername, profilePassword, profileUrl);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_profile_fragment, menu);
        setMenuTitles(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BaseApplication.getInstance().applyPreferredLocale();
        setHasOptionsMenu(true);

        // The dialog's static listener is pointed back at this instance on each view creation, so
        // a recreated fragment still receives the confirmation click.
        SharedListenerConfirmDialog.setListener(this);

        rootView = inflater.inflate(R.layout.settings_profiles_edit, container, false);

        setupLayoutStrings(rootView);

        EditText passwordField = rootView.findViewById(R.id.profileEditPassword);
        passwordField.setTypeface(Typeface.DEFAULT);
        // The saved profileId is restored only when the static field is empty; the deleting flag
        // always is. profileId must name an existing profile, because populateFields and getUrl
        // dereference it.
        if (profileId == null && savedInstanceState != null) {
            profileId = savedInstanceState.getString("profileId");
        }
        if (savedInstanceState != null) {
            deleting = savedInstanceState.getBoolean("BUNDLEKEY_DELETING");
        }

        // Requires rootView to be assigned and profileId restored first, since both are read
        // inside.
        populateFields();

        Profile profile = ProfileManager.getInstance().getProfile(profileId);
        formHelper = new ProfileFormHelper();
        formHelper.init(rootView, this, profile.getUrl());
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the tour is shown, save and delete are blocked and only a warning is displayed.
        if (BaseApplication.isTourShown()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            MessageDialog dialog = MessageDialog.newInstance();
            dialog.setTitle(getMyString("R.string.title_warning"));
            dialog.setMessage(getMyString("R.string.message_tour_opperation_not_allowed"));
            dialog.setButtonText(getMyString("R.string.button_ok"));
            dialog.show(fm, "dialog");
            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.id.menu_save) {
            validateAndSave();
        } else if (item.getItemId() == R.id.menu_delete) {
            confirmDelete();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the profileId, for a recreation after the static field has been cleared, and the
        // deleting flag, so a delete confirmed after recreation still deletes.
        bundle.putString("profileId", profileId);
        bundle.putBoolean("BUNDLEKEY_DELETING", deleting);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Any exception, including the NullPointerException thrown when the fragment has no activity,
     * is caught and printed.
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

    /**
     * Fills the form from the stored profile. After an OAuth save the stored password is the
     * literal "VELOCITY", so that is what appears in the password field.
     */
    public void populateFields() {
        ProfileManager profileManager = ProfileManager.getInstance();
        Profile p = profileManager.getProfile(profileId);

        EditText profileUserNameView = rootView.findViewById(R.id.profileEditUsername);
        profileUserNameView.setText(p.getUsername());

        EditText profilePasswordView = rootView.findViewById(R.id.profileEditPassword);
        profilePasswordView.setText(p.getPassword());

        EditText profileServerURL = rootView.findViewById(R.id.profileURL);
        profileServerURL.setText(p.getUrl());
    }

    /**
     * Writes the shared static field, so it must be called before the fragment's view is created.
     */
    public void setProfileId(String profileId) {
        EditProfileFragment.profileId = profileId;
    }

    /**
     * Uses the same "DIALOG_LOADING" tag that dismissLoadingDialog looks up, and cannot be
     * cancelled by the user.
     */
    public void showLoading(String message) {
        LoadingDialog dialog = new LoadingDialog();
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show(getActivity().getSupportFragmentManager(), "DIALOG_LOADING");
    }
}
