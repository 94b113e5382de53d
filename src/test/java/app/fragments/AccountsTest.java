package app.fragments;

import static com.cylara.mobiaudit.InboxFixture.createPin;
import static com.cylara.mobiaudit.InboxFixture.idleUntil;
import static com.cylara.mobiaudit.InboxFixture.shown;
import static com.cylara.mobiaudit.InboxFixture.snap;
import static com.cylara.mobiaudit.InboxFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.AppRestart;
import com.cylara.mobiaudit.model.OfficeSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.oauth.view.OAuthRedirectActivity;
import com.cylara.mobiaudit.opportunities.ApplyActivity;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.AuthorizationManagementActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import api.MobiAuditApi;
import fragments.InboxFragment;
import localization.Localizer;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTest {

    private File data;
    private StandInServer server;
    private MobiAudit activity;
    private ActivityController<MobiAudit> screen;

    @Before
    public void freshStartWithAnOffice() throws Exception {
        AppRestart.run();
        // Each test gets its own copy of the stub data, so edits to accounts.json or
        // registrations.json stay inside that test.
        data = Files.createTempDirectory("accounts").toFile();
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        // The server starts on a free port with its third flag set, and trustKeystore makes its
        // keystore trusted here; the sign-in tests reach it at https URLs.
        server = StandInServer.start(0, data, true);
        StandInServer.trustKeystore(data);
        // The office with an empty URL becomes the current one.
        for (Office office : OfficeSettings.getInstance().getOffices()) {
            if ("".equals(office.getUrl())) {
                OfficeSettings.getInstance().setOffice(office);
            }
        }
        registerBrowser();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** AppAuth opens the sign-in page in a browser, so the device has one. */
    private static void registerBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        // The package carries a signature entry, so code that reads it finds one.
        browser.signatures = new Signature[] {new Signature("00")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(browser);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = browser.packageName;
        info.activityInfo.name = "Browser";
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        info.filter.addDataScheme("http");
        info.filter.addDataScheme("https");
        // A resolve entry for a browsable VIEW of http, so a query for a browser finds this
        // package; its filter also accepts https.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null)).addCategory(Intent.CATEGORY_BROWSABLE), info);
    }

    private MobiAudit start() {
        // The controller is kept, because the rotation test recreates the activity through it.
        screen = Robolectric.buildActivity(MobiAudit.class).setup();
        activity = screen.get();
        return activity;
    }

    /** A saved profile on the stand-in, with a PIN, and the main screen opened on it. */
    private String startWithProfile() {
        ProfileManager profiles = ProfileManager.getInstance();
        String id = profiles.createProfile("demo", "demo", server.getBaseUrl());
        profiles.setPin(id, "2580");
        profiles.saveProfiles();
        start();
        return id;
    }

    /** The site typed on the add-profile screen: the stand-in, under a path the allowed sites carry. */
    private String site() {
        return "127.0.0.1:" + server.getPort() + "/clientco";
    }

    private void submitSite(String site) {
        ((EditText) activity.findViewById(R.id.profileURL)).setText(site);
        activity.findViewById(R.id.profileAddOAuthButton).performClick();
    }

    /**
     * The browser step: AppAuth's activity opens the sign-in page, the user signs in there, the
     * browser hands the redirect with its code to the app's redirect activity, and AppAuth returns
     * the response to the screen that started the sign-in.
     */
    private void signInInBrowser(String user, String password) throws Exception {
        ShadowActivity.IntentForResult[] launched = new ShadowActivity.IntentForResult[1];
        // The add or edit screen launches AppAuth's activity for a result; the wait ends once that
        // launch is recorded.
        idleUntil(() -> (launched[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        // Removes the same launch from the plain started-activity queue, so later reads of that
        // queue, as in the forced password test, see only newer launches.
        shadowOf(activity).getNextStartedActivity();
        ActivityController<AuthorizationManagementActivity> auth =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, launched[0].intent).setup();
        // AppAuth's activity then opens the sign-in page in the browser; the page URL is taken
        // from that started intent.
        Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
        if (user == null) {
            // the user leaves the browser without signing in
            auth.pause().resume();
        } else {
            HttpURLConnection http = (HttpURLConnection) new URL(page + "&username=" + user + "&password=" + password).openConnection();
            http.setInstanceFollowRedirects(false);
            String redirect = http.getHeaderField("Location");
            // The app's redirect activity receives that URI and starts AppAuth's activity again;
            // that intent is delivered as a new intent to the paused AppAuth activity.
            Activity receiver = Robolectric.buildActivity(OAuthRedirectActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup().get();
            auth.pause().newIntent(shadowOf(receiver).getNextStartedActivity()).resume();
        }
        // AppAuth's result code and data go back to the main screen against the intent that
        // started the sign-in, as onActivityResult would deliver them.
        shadowOf(activity).receiveResult(launched[0].intent, shadowOf(auth.get()).getResultCode(),
                shadowOf(auth.get()).getResultIntent());
    }

    private String dialogMessage(String tag) throws Exception {
        // Waits for the dialog fragment with this tag and returns the text passed to it under
        // "message".
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog.getArguments().getString("message");
    }

    private void enterPin(String pin, String repeat) {
        ((EditText) activity.findViewById(R.id.pinEnterField)).setText(pin);
        ((EditText) activity.findViewById(R.id.pinRepeatField)).setText(repeat);
        activity.findViewById(R.id.pinConfirmBtn).performClick();
    }

    /** Sign-in on the site, inbox check, PIN: the new profile is saved, active and opens the inbox. */
    @Test
    public void profileAddedBySignInAndPinEndsSavedAndActive() throws Exception {
        start();
        // With no saved profile, the main screen opens on the add-profile screen.
        assertTrue(shown(activity) instanceof AddProfileFragment);
        snap(activity.getWindow().getDecorView(), "addprofile");
        submitSite(site());
        signInInBrowser("demo", "demo");

        idleUntil(() -> shown(activity) instanceof CreatePinFragment);
        snap(activity.getWindow().getDecorView(), "createpin");
        // The permissions the app lists as required with media are granted before the PIN is
        // confirmed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                MobiAuditApplication.requiredPermissionsWithMedia.toArray(new String[0]));
        enterPin("2580", "2580");
        idleUntil(() -> shown(activity) instanceof InboxFragment);

        // After the restart the checks below read only the saved profile.
        AppRestart.run();
        assertEquals(1, ProfileManager.getInstance().getProfileCount());
        Profile profile = ProfileManager.getInstance().getActiveProfile();
        assertEquals("https://" + site(), profile.getUrl());
        assertEquals("2580", profile.getPIN());
        assertTrue(profile.isOAuth());
    }

    /** A site that is not one of the allowed servers is refused with its message, before any sign-in. */
    @Test
    public void wrongSiteRefused() throws Exception {
        start();
        // The same host without the /clientco path is not among the allowed sites.
        submitSite("127.0.0.1:" + server.getPort());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Localizer.getInstance().getString("profile_add_ifield_invalid_url"),
                ((TextView) activity.findViewById(R.id.error_message)).getText().toString());
        assertTrue(activity.findViewById(R.id.error_message_container).isShown());
        // No sign-in activity was launched for the refused site.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(0, ProfileManager.getInstance().getProfileCount());
    }

    /** An office's own server is one the sign-in accepts: the add-profile screen starts the sign-in there. */
    @Test
    public void officeServerStartsTheSignIn() throws Exception {
        // Picks the office named Germany from the office list; no site is typed before the button
        // is clicked.
        Office germany = null;
        for (Office office : OfficeSettings.getInstance().getOffices()) {
            if ("Germany".equals(office.getName())) {
                germany = office;
            }
        }
        OfficeSettings.getInstance().setOffice(germany);
        start();
        activity.findViewById(R.id.profileAddOAuthButton).performClick();
        assertFalse(activity.findViewById(R.id.error_message_container).isShown());
        // the sign-in went to the office's server, which is not reachable here
        assertEquals(Localizer.getInstance().getString("R.string.sync_unable_to_connect_to_server"), dialogMessage("message_error"));
    }

    /** A sign-in left without signing in shows the failed-authorization message; nothing is saved. */
    @Test
    public void abandonedSignInShowsItsMessage() throws Exception {
        start();
        submitSite(site());
        signInInBrowser(null, null);
        // The failed-authorization text comes in the dialog tagged "dialog", not in message_error.
        assertEquals(Localizer.getInstance().getString("show_authorization_failed_message_ifield"), dialogMessage("dialog"));
        assertTrue(shown(activity) instanceof AddProfileFragment);
        assertEquals(0, ProfileManager.getInstance().getProfileCount());
    }

    /** Save on the edit screen signs in again: the profile turns into an OAuth one that reaches the server. */
    @Test
    public void profileEditedBySignInIsSavedAndSignsIn() throws Exception {
        String id = startWithProfile();
        shadowOf(activity).clickMenuItem(R.id.menu_edit_profile);
        shown(activity);
        // Save with the fields unchanged still starts a sign-in, and signing in as demo turns the
        // profile into an OAuth one.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        signInInBrowser("demo", "demo");
        idleUntil(() -> shown(activity) instanceof InboxFragment);

        AppRestart.run();
        Profile profile = ProfileManager.getInstance().getProfile(id);
        assertTrue(profile.isOAuth());
        assertEquals("demo", profile.getVelocityUserUuid());
        // The URL stays the base URL the profile was created with, without the https prefix the
        // add flow stores.
        assertEquals(server.getBaseUrl(), profile.getUrl());
        String[] inbox = new String[1];
        // getInbox runs on its own thread, and the test waits for that thread to end; the reply is
        // also the assertion's message, so a failure shows it.
        Thread call = new Thread(() -> inbox[0] = MobiAuditApi.getInbox(profile));
        call.start();
        idleUntil(() -> !call.isAlive());
        assertFalse(inbox[0], inbox[0].contains("authenticationFailure"));

        // the lock screen asks the edited profile for a new PIN
        LockScreen screen = Robolectric.buildActivity(LockScreen.class).setup().get();
        // With the edited profile, the lock screen opens on PIN creation instead of PIN entry.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.lock_container) instanceof CreatePinFragment);
        createPin(screen, "2580");
        assertEquals(LockScreen.RESULT_PIN_CREATED, shadowOf(screen).getResultCode());
        assertEquals("2580", ProfileManager.getInstance().getProfile(id).getPIN());
    }

    /** Delete, confirmed: the profile is gone after a restart and its notifications are unregistered. */
    @Test
    public void profileDeletedIsGoneAfterARestart() throws Exception {
        // Seeds one notification registration for user demo, which deleting the profile must
        // remove from the server.
        Files.write(new File(data, "registrations.json").toPath(),
                "{\"demo\":[{\"application\":\"1001\",\"registration\":\"r1\",\"profile\":\"p\"}]}".getBytes());
        String id = startWithProfile();
        shadowOf(activity).clickMenuItem(R.id.menu_edit_profile);
        assertTrue(shown(activity) instanceof EditProfileFragment);
        snap(activity.getWindow().getDecorView(), "editprofile");
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        shown(activity);
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmDialog");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        File registrations = new File(data, "registrations.json");
        // Spaces are stripped, so the check does not depend on how the server formats its JSON.
        // While the file cannot be read, readText gives "" and the wait goes on.
        idleUntil(() -> readText(registrations).replace(" ", "").contains("\"demo\":[]"));
        assertTrue(shown(activity) instanceof AddProfileFragment);
        AppRestart.run();
        assertEquals(0, ProfileManager.getInstance().getProfileCount());
        assertNull(ProfileManager.getInstance().getProfile(id));
    }

    /** The screen turned while the delete question is open: confirming it still deletes the profile. */
    @Test
    public void deleteConfirmedAfterRotationDeletes() throws Exception {
        String id = startWithProfile();
        shadowOf(activity).clickMenuItem(R.id.menu_edit_profile);
        shown(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        shown(activity);
        // recreate destroys the activity and builds a new one from its saved state, as a rotation
        // does; the delete question must come back in it under the same tag.
        activity = screen.recreate().get();
        shown(activity);
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmDialog");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(shown(activity) instanceof AddProfileFragment);
        assertNull(ProfileManager.getInstance().getProfile(id));
    }

    /**
     * Any read failure gives "", so callers polling the file treat it as not yet matching.
     */
    private static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    /** Geofencing turned on in the settings is saved and starts the geofencing service. */
    @Test
    public void settingChangedIsSaved() throws Exception {
        startWithProfile();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertTrue(shown(activity) instanceof SettingsFragment);
        ListView list = shown(activity).getView().findViewById(android.R.id.list);
        snap(activity.getWindow().getDecorView(), "settings");
        // Position 5 is the entry whose choice is stored as pref_oo_geofencing; choosing the first
        // item of its list stores "on".
        tap(list, 5);
        android.app.AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // After the restart the preference is read back from storage, and the service start is
        // taken from the application's recorded starts.
        AppRestart.run();
        assertEquals("on", PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_oo_geofencing", null));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GeoFencingService.class.getName(), service.getComponent().getClassName());
    }

    /** A weak or common PIN and two different PINs are refused, each with its message; nothing is saved. */
    @Test
    public void pinRulesRefuseWeakCommonAndMismatchedPins() throws Exception {
        // Opens PIN creation directly for a new profile, with no sign-in.
        start().openCreatePinFragment("demo", "https://" + site(), "demo");
        idleUntil(() -> shown(activity) instanceof CreatePinFragment);
        String weak = Localizer.getInstance().getString("profile_create_pin_validation_failed_ifield");
        String mismatch = Localizer.getInstance().getString("profile_create_pin_mismatch_ifield");
        // Repeated pairs, an ascending run, a non-digit and only three digits are all weak; 2580
        // against 2581 is a mismatch.
        String[][] cases = {{"1122", "1122", weak}, {"1234", "1234", weak}, {"12a4", "12a4", weak},
                {"2580", "2581", mismatch}, {"258", "258", weak}};
        for (String[] pins : cases) {
            enterPin(pins[0], pins[1]);
            // Each case's error dialog is dismissed before the next, so the wait for message_error
            // finds a new fragment and not the previous one.
            assertEquals(pins[0] + "/" + pins[1], pins[2], dialogMessage("message_error"));
            ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("message_error")).dismiss();
            shown(activity);
        }
        assertTrue(shown(activity) instanceof CreatePinFragment);
        // No failed PIN created a profile.
        assertEquals(0, ProfileManager.getInstance().getProfileCount());
    }

    /** The PIN screen's location check without Play services, GPS off and network location on: one answer, after the GPS warning. */
    @Test
    public void locationCheckWithOnlyNetworkLocationAnswersOnce() throws Exception {
        start();
        // The device has GPS hardware, but its provider is off while network location is on.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        List<Boolean> answers = new ArrayList<>();
        LocationChecker checker = new LocationChecker(activity);
        checker.setCallback(answers::add);
        checker.checkLocationAccess("https://" + site());
        assertEquals(Localizer.getInstance().getString("message_allow_gps"), dialogMessage("dialog"));
        // Exactly one answer, true; a second callback would make the list longer and fail this
        // check.
        assertEquals(List.of(true), answers);
    }

    /** An account that must change its password is asked to, and Confirm opens the change-password page. */
    @Test
    public void forcedPasswordChangeOpensTheChangePage() throws Exception {
        File accounts = new File(data, "accounts.json");
        // Sets forcePasswordChange in accounts.json; the search text includes the file's spacing.
        Files.write(accounts.toPath(), readText(accounts).replace("\"forcePasswordChange\": false", "\"forcePasswordChange\": true").getBytes());
        start();
        submitSite(site());
        signInInBrowser("demo", "demo");

        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CONFIRM_AUTH_CHANGE_PASSWORD") != null);
        DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CONFIRM_AUTH_CHANGE_PASSWORD");
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After Confirm the app stays on add-profile and launches the change-password page.
        assertTrue(shown(activity) instanceof AddProfileFragment);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApplyActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("CHANGE_PASSWORD", page.getStringExtra("EXTRA_KET_SPECIAL_PAGE_TYPE"));
        assertEquals("https://" + site(), page.getStringExtra("EXTRA_URL"));
        // The forced change stops the flow before any profile is saved.
        assertEquals(0, ProfileManager.getInstance().getProfileCount());

        // the page loads from the site with the sign-in's token, and the stand-in knows the user by it
        ApplyActivity change = Robolectric.buildActivity(ApplyActivity.class, page).setup().get();
        ShadowWebView web = shadowOf((WebView) change.findViewById(R.id.webView1));
        idleUntil(() -> web.getLastLoadedUrl() != null);
        // The page loads loginProcess.asp under the typed site.
        assertEquals("https://" + site() + "/loginProcess.asp", web.getLastLoadedUrl());
        HttpURLConnection http = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        web.getLastAdditionalHttpHeaders().forEach(http::setRequestProperty);
        String form = new String(http.getInputStream().readAllBytes());
        assertTrue(form, form.contains("name=\"login\" value=\"demo\""));
    }
}
