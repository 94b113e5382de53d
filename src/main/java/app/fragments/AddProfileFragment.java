/*
 * Lets a user add a sign-in profile by entering a server URL and signing in through OAuth. A
 * submit from the button, the menu or the keyboard passes the `submitting` guard, validates and
 * normalizes the URL, and starts the OAuth flow. The OAuth success callback then calls
 * authenticate, which fetches the inbox on a background task and, on success, stores the office
 * settings and hands off to the activity's PIN-creation screen. showLoading and dismissLoading
 * share the loading dialog by tag. The guard is cleared on every failure path, on cancellation in
 * onPause, and when the view is created again.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.OfficeSettings;

import api.MobiAuditApi;
import dialogs.ConfirmDialog;
import dialogs.LoadingDialog;
import dialogs.DialogOwner;
import dialogs.FragmentHost;
import dialogs.MessageDialog;
import errors.ErrorType;
import com.google.gson.GsonBuilder;
import localization.Localizer;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthState;
import auth.oauth.OAuthManager;
import password.PasswordChangeDialogs;
import sync.SyncHelper;

public class AddProfileFragment extends Fragment implements DialogOwner, FragmentHost, ConfirmDialog.ConfirmListener {
    /**
     * Argument key whose string value, if present, is put into the username field in onCreateView.
     */
    public static String usernamePrefillKey = "ARG_USERNAME_PREFILL";
    /**
     * Argument key whose value becomes prefillUrl, which onCreateView passes to the form helper.
     */
    public static String urlPrefillKey = "ARG_URL_PREFILL";
    /**
     * Only the presence of this argument key matters: it makes onCreateView restore the saved
     * authorization state and attach a new callback.
     */
    public static String backFromAuthKey = "ARG_BACK_FROM_AUTHORIZATION";
    /**
     * Inflated in onCreateView; every findViewById in the helpers reads from it, so none of them
     * may run before that.
     */
    View rootView;
    /**
     * Re-entry guard for submit: set when a submit starts and cleared on each failure path, on
     * task cancellation and when the view is created again; while it is true, further taps, menu
     * clicks and Enter presses do nothing.
     */
    private boolean submitting;
    private ProfileFormHelper formHelper;
	/**
	 * Kept so onPause can cancel a running inbox request.
	 */
	private AsyncTask<Void, Void, String> loginTask;
    /**
     * Profile from the last sign-in whose account must change its password; read when the
     * change-password confirmation comes back.
     */
    private Profile pendingProfile;

    private boolean pendingLoad;
    /**
     * Null-checked in showTourMode and hideTourMode, so those calls do nothing while it is unset.
     */
    private View tourModeBanner;
    /**
     * Pixel height read from resources in onCreateView; the layout listener compares it with the
     * height difference to show or hide the tour banner.
     */
    private int tourModeThreshold;

    /**
     * Shows the OAuth text and fills it with two localized instruction strings joined by a blank
     * line, replacing the %officeURL% placeholder in the first with the given URL; the text is
     * parsed as HTML so the br tags render as line breaks.
     */
    private void showOAuthInstruction(String url) {
        showOAuthText();
        TextView authText = rootView.findViewById(R.id.profileAddOAuthText);
        authText.setText(Html.fromHtml(getMyString("profile_add_ifield_auth_instruction_1").replace("%officeURL%", url) + "<br/><br/>" + getMyString("profile_add_ifield_auth_instruction_2")));
    }


    /**
     * Checks the account that OAuth returned by fetching its inbox for a new OAuth profile on the
     * thread pool executor. On the main thread it then turns the response into an error dialog or
     * a hand-off to the PIN screen. Each failure path clears submitting so the user can try again.
     */
    @SuppressLint("NewApi")
    private void authenticate(final String username, final String password, final String url, final String velocityUuid) {
        showLoading(getMyString("R.string.message_loading"));
        loginTask = new AsyncTask<Void, Void, String>() {
            // Built in doInBackground and read in onPostExecute, so the same profile object goes
            // to SyncHelper and, when a password change is needed, to pendingProfile.
            private Profile profile;
            @Override
            protected String doInBackground(Void... params) {
                profile = new Profile(username, password, url);
                profile.setOAuth(true);
                return MobiAuditApi.getInbox(profile);
            }
            @Override
            protected void onPostExecute(String response) {
                dismissLoading();

                // A null response is treated as no connection to the server.
                if (response == null) {
                    showErrorWithCause(getMyString("R.string.sync_unable_to_connect_to_server") + " " + getMyString("R.string.sync_try_again"), ErrorType.CONNECTION_FAILED);
                    submitting = false;
                } else if (response.indexOf("authenticationFailure") > -1) {
                    if(response.indexOf("AccountBlocked") > -1){
                        if (response.contains("ForcePasswordChange")) {
                            pendingProfile = profile;
                            // Instead of an error, the profile is kept and a confirmation is
                            // shown; onConfirmDialogResult opens the password change with it.
                            PasswordChangeDialogs.showChangePasswordConfirm(getParentFragmentManager(), AddProfileFragment.this);
                        } else {
                            showError(getMyString("ma_message_account_blocked"));
                        }
                    } else {
                        showError(getMyString("R.string.sync_wrong_password"));
                    }
                    submitting = false;
                } else {
                    try {
                        // Any failure from parsing through the settings updates, including a null
                        // details object, lands in the catch below and shows a sync error that
                        // carries the exception.
                        Inbox inbox = new GsonBuilder().create().fromJson(response, Inbox.class);

                        // When handleInbox reports the app version refused, this returns before
                        // the office settings are touched.
                        boolean versionRefused = SyncHelper.handleInbox(AddProfileFragment.this, profile, inbox);
                        if(versionRefused){
                            submitting = false;
                            return;
                        }

                        String locale = inbox.getInboxDetails().language;
                        String country = inbox.getInboxDetails().country;


                        // Country and language override come from the server's inbox details; the
                        // shopper URL is the url parameter passed to authenticate, not a value
                        // from the response.
                        OfficeSettings.getInstance().setShopperCountry(country);
                        OfficeSettings.getInstance().setShopperUrl(url);
                        OfficeSettings.getInstance().setLanguageOverride(locale);

                        String login = inbox.getInboxDetails().login;

                        // on success the guard stays set while the inbox opens
                        openInbox(login, url, velocityUuid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showErrorWithCause(getMyString("R.string.sync_sync_faild") + " " + getMyString("R.string.sync_try_again"), e);
                        submitting = false;
                    }
                }
                super.onPostExecute(response);
            }

            @Override
            protected void onCancelled() {
                submitting = false;
                super.onCancelled();
            }
        };
        // The thread pool executor lets this request run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Casts the host activity to MobiAudit, so this fragment must be attached to that activity;
     * the login, server URL and OAuth id go to the PIN-creation screen.
     */
    private void openInbox(String login, String url, String velocityUuid) {


        MobiAudit activity = (MobiAudit) getActivity();
        activity.openCreatePinFragment(login, url, velocityUuid);
    }

    /**
     * Starts with the username row, password row and OAuth text hidden and the OAuth button
     * visible with its label and click handler; onCreateView may then reveal the instruction text.
     */
    private void initViews() {

        hideUsernameLayout();
        hidePasswordLayout();
        hideOAuthText();
        setupOAuthButton();
    }

    /**
     * Clears the inline error that showInvalidUrlError sets; runs at the start of each validation.
     */
    private void hideErrorMessage() {
        View messageBox = rootView.findViewById(R.id.error_message_container);
        if (messageBox.getVisibility() != View.GONE){
            messageBox.setVisibility(View.GONE);
        }
    }

    private void hidePasswordLayout() {
        LinearLayout passwordLayout = rootView.findViewById(R.id.profileAddPasswordLayout);
        passwordLayout.setVisibility(View.GONE);
    }

    private void hideOAuthText() {
        TextView authText = rootView.findViewById(R.id.profileAddOAuthText);
        authText.setVisibility(View.GONE);
    }

    private void hideTourMode() {
        if(tourModeBanner!=null) {
            tourModeBanner.setVisibility(View.GONE);
        }
    }

    private void hideUrlLayout() {
        LinearLayout urlLayout = rootView.findViewById(R.id.profileAddURLLayout);
        urlLayout.setVisibility(View.GONE);
    }

    private void hideUsernameLayout() {
        LinearLayout usernameLayout = rootView.findViewById(R.id.profileAddUsernameLayout);
        usernameLayout.setVisibility(View.GONE);
    }

    /**
     * Builds the listener for OAuthManager: onIntent launches the given login intent from the
     * activity, and onError and onSuccess both close the loading dialog that startOAuth opened.
     * Errors release the guard, while success keeps it set and goes on to authenticate.
     */
    private OAuthManager.AuthListener createAuthCallback() {
        return new OAuthManager.AuthListener() {
            @Override
            public void onIntent(Intent launchIntent) {
                OAuthManager.launchLogin(getActivity(),launchIntent);
            }

            @Override
            public void onError(AuthorizationException ex) {
                dismissLoading();
                submitting = false;
                handleAuthResponse(ex);
            }

            @Override
            public void onSuccess(String username, String velocityUuid, String baseUrl) {
                dismissLoading();
                // The fixed literal "VELOCITY" goes in the password slot, and the base URL
                // reported by the OAuth result, not the typed one, becomes the profile URL.
                authenticate(username, "VELOCITY", baseUrl, velocityUuid);
            }
        };
    }

    /**
     * Shows the loading dialog, forces a fresh login and starts the flow; the dialog stays up
     * until the callback's onError or onSuccess closes it.
     */
    private void startOAuth(String oAuthUrl) {
        showLoading(getMyString("R.string.message_loading"));
        OAuthManager manager = OAuthManager.getInstance();
        manager.enableForceLogin();

        manager.authenticate(oAuthUrl, createAuthCallback());
    }

    /**
     * Titles come from the Localizer instead of menu resources; both items must exist in the
     * inflated menu, or findItem returns null and setTitle throws.
     */
    private void setMenuTitles(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_instructions);
        menuItem.setTitle(getMyString("R.string.button_instructions"));

        menuItem = menu.findItem(R.id.menu_save);
        menuItem.setTitle(getMyString("R.string.button_add"));
    }

    private void showOAuthButton() {
        Button authButton = rootView.findViewById(R.id.profileAddOAuthButton);

        if (authButton.getVisibility() != View.VISIBLE) {
            authButton.setVisibility(View.VISIBLE);
        }
    }

    private void showAuthorizationError(String titleKey, String message) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        MessageDialog messageDialog = MessageDialog.newInstance();
        messageDialog.setTitle(getMyString(titleKey));
        messageDialog.setMessage(message);
        messageDialog.setButtonText(getMyString("R.string.button_ok"));
        messageDialog.show(fragmentManager, "dialog");
    }

    /**
     * Unlike the dialog errors, this shows the message inline in the error container, which
     * hideErrorMessage clears on the next submit.
     */
    private void showInvalidUrlError() {
        View messageBox = rootView.findViewById(R.id.error_message_container);
        TextView errorText = rootView.findViewById(R.id.error_message);
        messageBox.setVisibility(View.VISIBLE);
        errorText.setText(getMyString("profile_add_ifield_invalid_url"));
    }

    private void showError(String message) {
        showErrorWithCause(message, null);
    }
    /**
     * Every error dialog uses the tag "message_error"; the exception, null when called from
     * showError, is attached to the dialog.
     */
    private void showErrorWithCause(String message, Exception ex) {
        MessageDialog messageDialog = MessageDialog.newInstance();
        messageDialog.setTitle(getMyString("R.string.title_error"));
        messageDialog.setMessage(message);
        messageDialog.setException(ex);
        messageDialog.setButtonText(getMyString("R.string.button_ok"));
        messageDialog.show(getActivity().getSupportFragmentManager(), "message_error");
    }

    private void showOAuthText() {
        TextView authText = rootView.findViewById(R.id.profileAddOAuthText);

        if (authText.getVisibility() != View.VISIBLE) {
            authText.setVisibility(View.VISIBLE);
        }
    }

    private void showTourMode() {
        if(tourModeBanner!=null) {
            tourModeBanner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static so it can be called without this fragment; on a mismatch it shows its own error
     * dialog on the given activity and returns false, so callers only need to stop.
     */
    public static boolean isValidUrl(String url, MobiAudit activity) {
        String pattern = "^(http:\\/\\/|https:\\/\\/|)[a-zA-Z0-9]+(([\\-\\.]{1}[a-zA-Z0-9]+)*(:[0-9]{1,5})?(\\/[a-zA-Z0-9\\-\\_]*)*|\\.\\.\\.)$";
        if (!url.matches(pattern)) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            MessageDialog messageDialog = MessageDialog.newInstance();
            messageDialog.setTitle(Localizer.getInstance().getString("title_error"));
            messageDialog.setMessage(Localizer.getInstance().getString("ma_sync_wrong_url"));
            messageDialog.setButtonText(Localizer.getInstance().getString("R.string.button_ok"));
            messageDialog.show(fragmentManager, "dialog");
            return false;
        }
        return true;
    }

    private void setupEnterKeySubmit(EditText field) {
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The condition groups as (Enter key-down event) or (IME Done action), so a Done
                // action submits even when the event is null; returning false leaves the event
                // unconsumed, so the editor's default handling still runs.
                if (event!=null&& event.getAction()== KeyEvent.ACTION_DOWN &&((event.getKeyCode()== KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE))
                {
                    submit();
                }
                return false;
            }
        });
    }


    /**
     * All visible text is looked up through the Localizer by key, including keys written in the
     * form "R.string...", which are passed as plain text keys.
     */
    private String getMyString(String key) {
        return Localizer.getInstance().getString(key);
    }
    private void setupLayoutStrings(View rootView) {
        EditText username = rootView.findViewById(R.id.profileAddUsername);
        username.setHint(getMyString("R.string.hint_username"));
        EditText password = rootView.findViewById(R.id.profileAddPassword);
        password.setHint(getMyString("R.string.hint_password"));
        EditText url = rootView.findViewById(R.id.profileURL);
        url.setHint(getMyString("R.string.hint_server_url"));
        TextView tourMode = rootView.findViewById(R.id.tour_mode_add_profile);
        tourMode.setText(getMyString("R.string.message_add_profile_take_a_tour"));
        Button tourButton = rootView.findViewById(R.id.take_a_tour);
        tourButton.setText(getMyString("R.string.title_tour_mode"));
    }

    private void openInstructions() {
        MobiAudit activity = (MobiAudit) getActivity();
        activity.showSupportDialog();
    }

    /**
     * Entry point for the button, the menu and the keyboard. The guard is cleared here only when
     * validation refuses; once OAuth starts, it stays set until a callback or the task clears it.
     */
    private void submit() {
        if (submitting) {
            return;
        }
        submitting = true;
        boolean submitAllowed = validateAndSubmit();
        if (!submitAllowed) {
            submitting = false;
        }
    }
    /**
     * Returns true only when the OAuth flow was started. It refuses in tour mode, hides the
     * keyboard and reads the fields, rejects an empty URL and checks the pattern. It then forces
     * https, expands the "..." shortcut, and requires one of the listed server names.
     */
    private boolean validateAndSubmit()
    {
        EditText usernameField;
        EditText passwordField;
        EditText urlField;
        String username;
        String password;
        String url;

        // In tour mode the whole submit is refused with a warning before any field is read.
        if(BaseApplication.isTourShown()) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            MessageDialog messageDialog = MessageDialog.newInstance();
            messageDialog.setTitle(getMyString("R.string.title_warning"));
            messageDialog.setMessage(getMyString("R.string.message_tour_opperation_not_allowed"));
            messageDialog.setButtonText(getMyString("R.string.button_ok"));
            messageDialog.show(fragmentManager, "dialog");
            return false;
        } else {
            if (rootView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getApplicationWindowToken(), 0);
            }
            usernameField = rootView.findViewById(R.id.profileAddUsername);
            passwordField = rootView.findViewById(R.id.profileAddPassword);
            urlField = rootView.findViewById(R.id.profileURL);

            username = usernameField.getText().toString();
            password = passwordField.getText().toString();
            url = urlField.getText().toString();
            hideErrorMessage();
        }
        if (url.length() == 0) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            MessageDialog messageDialog = MessageDialog.newInstance();
            messageDialog.setTitle(getMyString("R.string.title_all_fileds_required"));
            messageDialog.setMessage(getMyString("R.string.message_all_fields_required"));
            messageDialog.setButtonText(getMyString("R.string.button_ok"));
            messageDialog.show(fragmentManager, "dialog");
            return false;
        } else {
            if (!isValidUrl(url, (MobiAudit) getActivity())) {
                return false;
            }
            if (url.startsWith("http://")) {
                url = "https://" + url.substring(7);
            } else if (!url.startsWith("https://")) {
                url = "https://" + url;
            }
            // a trailing "..." expands to the default domain
            if (url.endsWith("...")) {
                url = url.substring(0, url.length() - 2) + "audithost.example";
            }
        }
        // only the supported servers may start the OAuth flow
        if (url.contains("clientco") || url.contains("training50") || url.contains("nightlytests")) {
            startOAuth(url);
        }
        else {
            showInvalidUrlError();
            return false;
        }
        return true;
    }
    private void setupOAuthButton() {

        showOAuthButton();

        Button authButton = rootView.findViewById(R.id.profileAddOAuthButton);
        authButton.setText(getMyString("profile_add_ifield_authenticate_button"));
        authButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }
    /**
     * A null exception means there is nothing to report. A network error shows the connection
     * dialog with the exception attached, and any other general error shows the
     * authorization-failed dialog. Exceptions of other types produce no dialog.
     */
    public void handleAuthResponse(AuthorizationException ex) {
        if(ex == null) {
            return;
        }
        boolean showError = false;
        // type 0: general error
        if(ex.type==AuthorizationException.TYPE_GENERAL_ERROR) {
            // code 3: network error
            if(ex.code==AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                showErrorWithCause(getMyString("R.string.sync_unable_to_connect_to_server"), ex);
                return;
            } else {
                showError = true;
            }
        }
        if (showError) {
            showAuthorizationError("show_authorization_failed_title_ifield", getMyString("show_authorization_failed_message_ifield"));
        }
    }
    /**
     * Closes whatever dialog is registered under the tag that showLoading uses; dismissing with
     * state loss allowed lets it run after state is saved, and any exception, including one from a
     * null activity, is only printed.
     */
    public void dismissLoading()
    {
        try
        {
            LoadingDialog dialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING");

            if ( null != dialog )
            {
                dialog.dismissAllowingStateLoss();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Made non-cancelable so the dialog stays until dismissLoading runs from a result path, an
     * error path or onPause.
     */
    public void showLoading(String message) {
        LoadingDialog dialog = new LoadingDialog();
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show(getActivity().getSupportFragmentManager(), "DIALOG_LOADING");
    }

    @Override
    public void onConfirmDialogResult(ConfirmDialog dialog) {
        if("CONFIRM_AUTH_CHANGE_PASSWORD".equals(dialog.getTag())){
            PasswordChangeDialogs.openChangePassword(getActivity(), pendingProfile);
        }
    }

    @Override
    public String getTitle() {
        Office office = OfficeSettings.getInstance().getOffice();

        String title = "R.string.title_add_profile_ipsos";
        if(office!=null&& !"".equals(office.getUrl())){
            title = "title_add_profile_ifield";
        }

        return getMyString(title);
    }

    @Override
    public int getFragmentId() {
        return 32;
    }

    @Override
    public void onDialogDismissed(ConfirmDialog dialog) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.add_profile_fragment, menu);
        setMenuTitles(menu);
        MenuItem addMenu = menu.findItem(R.id.menu_save);
        addMenu.setTitle(getMyString("R.string.button_add_profile_ipsos"));
        menu.removeItem(R.id.menu_instructions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BaseApplication.getInstance().applyPreferredLocale();
        rootView = inflater.inflate(R.layout.settings_profiles_add, container, false);
        initViews();
        setupLayoutStrings(rootView);


        EditText pwdField = rootView.findViewById(R.id.profileAddPassword);
        // Resets the typeface so the password field uses the same default font as the other
        // fields.
        pwdField.setTypeface(Typeface.DEFAULT);

        Bundle args = getArguments();
        if(args!=null) {
            if(args.containsKey(backFromAuthKey)) {
                // resume an authorization that was running before leaving the app
                AuthState authState = BaseApplication.getInstance().getSessionManager().restore("RUNNING_AUTH_PROCESS");
                if(authState!=null) {
                    OAuthManager.getInstance().setListener(createAuthCallback());
                    OAuthManager.getInstance().resumeAuthState(authState);
                }
            }
        }

        pendingLoad = false;
        // a sign-in that opened the next screen left the guard set; the screen shown again takes a new one
        submitting = false;

        String prefillUrl = null;
        Office office = OfficeSettings.getInstance().getOffice();
        // With an office already configured, the URL is fixed: filled in, disabled and recolored,
        // and its row is hidden, with the OAuth instruction naming that URL shown instead. Enter
        // in the password field also submits.
        if(office!=null&&!"".equals(office.getUrl())) {
            TextView urlField = rootView.findViewById(R.id.profileURL);
            urlField.setText(office.getUrl());
            urlField.setEnabled(false);
            urlField.setTextColor(0xffb2b2b2);
            ImageView profileURLIcon = rootView.findViewById(R.id.profile_url_icon);
            profileURLIcon.setColorFilter(0xffb2b2b2);
            setupEnterKeySubmit((EditText) rootView.findViewById(R.id.profileAddPassword));
            hideUrlLayout();
            showOAuthInstruction(office.getUrl());
            setupOAuthButton();
        }
        if(args!=null) {
            if(args.containsKey(urlPrefillKey)) {
                prefillUrl = args.getString(urlPrefillKey);
            }
            if(args.containsKey(usernamePrefillKey)) {
                EditText field = rootView.findViewById(R.id.profileAddUsername);
                field.setText(args.getString(usernamePrefillKey));
            }
        }
        // prefillUrl stays null unless the URL argument was given.
        formHelper = new ProfileFormHelper();
        formHelper.init(rootView, this, prefillUrl);

        setupEnterKeySubmit(((EditText) rootView.findViewById(R.id.profileURL)));
        setHasOptionsMenu(true);

        final Resources resources = getResources();
        tourModeThreshold = resources.getDimensionPixelSize(R.dimen.hide_tour_mode_threshold);

        final View root = rootView.findViewById(R.id.root);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Difference between the window's root view and this layout's height. For example,
                // with a threshold of 200 px, a 1920 px window and a 1200 px layout give 720, so
                // the banner hides; it returns once the difference is at or below the threshold.
                int heightDiff = root.getRootView().getHeight() - root.getHeight();

                if (heightDiff > tourModeThreshold) {
                    hideTourMode();
                } else {
                    showTourMode();
                }
            }
        });

        return rootView;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            submit();
        } else if (item.getItemId() == R.id.menu_instructions) {
            openInstructions();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING) {
            loginTask.cancel(true);
            dismissLoading();
        }
        super.onPause();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
