package app.fragments2;

import static com.cylara.mobiaudit.InboxFixture.idleUntil;
import static com.cylara.mobiaudit.InboxFixture.shown;
import static com.cylara.mobiaudit.InboxFixture.snap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.AppRestart;
import com.cylara.mobiaudit.model.OfficeSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.oauth.view.OAuthRedirectActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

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

import dialogs.MessageDialog;
import fragments.InboxFragment;
import localization.Localizer;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTest {

    private File data;
    private StandInServer server;
    private MobiAudit activity;

    @Before
    public void freshStartWithAnOffice() throws Exception {
        AppRestart.run();
        data = Files.createTempDirectory("accounts").toFile();
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        server = StandInServer.start(0, data, true);
        StandInServer.trustKeystore(data);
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
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null)).addCategory(Intent.CATEGORY_BROWSABLE), info);
    }

    private MobiAudit start() {
        activity = Robolectric.buildActivity(MobiAudit.class).setup().get();
        return activity;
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
        idleUntil(() -> (launched[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        ActivityController<AuthorizationManagementActivity> auth =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, launched[0].intent).setup();
        Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
        HttpURLConnection http = (HttpURLConnection) new URL(page + "&username=" + user + "&password=" + password).openConnection();
        http.setInstanceFollowRedirects(false);
        String redirect = http.getHeaderField("Location");
        Activity receiver = Robolectric.buildActivity(OAuthRedirectActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup().get();
        auth.pause().newIntent(shadowOf(receiver).getNextStartedActivity()).resume();
        shadowOf(activity).receiveResult(launched[0].intent, shadowOf(auth.get()).getResultCode(),
                shadowOf(auth.get()).getResultIntent());
    }

    private String dialogMessage(String tag) throws Exception {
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
        assertTrue(shown(activity) instanceof AddProfileFragment);
        snap(activity.getWindow().getDecorView(), "addprofile");
        submitSite(site());
        signInInBrowser("demo", "demo");

        idleUntil(() -> shown(activity) instanceof CreatePinFragment);
        snap(activity.getWindow().getDecorView(), "createpin");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                MobiAuditApplication.requiredPermissions2.toArray(new String[0]));
        enterPin("2580", "2580");
        idleUntil(() -> shown(activity) instanceof InboxFragment);

        AppRestart.run();
        Profile profile = ProfileManager.getInstance().getActiveProfile();
        assertEquals("https://" + site(), profile.getUrl());
        assertEquals("2580", profile.getPIN());
        assertTrue(profile.isOAuth());
        assertEquals(1, ProfileManager.getInstance().getActiveProfiles().size());
    }

    /** A site that is not one of the allowed servers is refused with its message, before any sign-in. */
    @Test
    public void wrongSiteRefused() throws Exception {
        start();
        submitSite("127.0.0.1:" + server.getPort());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Localizer.getInstance().getString("profile_add_ifield_invalid_url"),
                ((android.widget.TextView) activity.findViewById(R.id.error_message)).getText().toString());
        assertTrue(activity.findViewById(R.id.error_message_container).isShown());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(0, ProfileManager.getInstance().getProfileCount());
    }
}
