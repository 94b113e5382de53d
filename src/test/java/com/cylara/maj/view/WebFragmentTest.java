/*
 * Opens the profile's web page from the main screen and checks the session, the page load, the
 * JavaScript bridge and the error paths. Setup copies stubs/server/data into a temporary folder,
 * starts StandInServer on a free port with its keystore trusted, picks the first office and
 * activates a "demo" profile aimed at the server before MobiAudit is built. Each test calls
 * openProfilePage() and then polls with idleUntil, because loading involves background work. web()
 * reaches the WebView's Robolectric shadow to read the loaded URL and the evaluated script. The
 * server is stopped after every test, including tests that restarted it.
 */
package com.cylara.maj.view;

import static com.cylara.mobiaudit.InboxFixture.idleUntil;
import static com.cylara.mobiaudit.InboxFixture.shown;
import static com.cylara.mobiaudit.InboxFixture.snap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.model.AppRestart;
import com.cylara.mobiaudit.model.OfficeSettings;
import com.cylara.mobiaudit.model.ProfileManager;

import java.io.File;

import fragments.InboxFragment;
import localization.Localizer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import server.StandInServer;

/** The profile's web page, opened from the main screen, against the stand-in over HTTPS. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebFragmentTest {

    /**
     * Each test gets its own copy of the server data.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reassigned by the tests that restart the server, so stop() always ends the latest one.
     */
    private StandInServer server;
    private MobiAudit activity;
    /**
     * Kept so that a restarted server serves the same files.
     */
    private File data;

    @Before
    public void standInAndMainScreen() throws Exception {
        AppRestart.run();
        data = tmp.newFolder("server");
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        // Port 0 asks for any free port; serverDownShowsRetry reads the real one back with getPort
        // to restart on it.
        server = StandInServer.start(0, data, true);
        // Marks the keystore in the copied data as trusted before the activity starts connecting.
        StandInServer.trustKeystore(data);
        OfficeSettings.getInstance().setOffice(OfficeSettings.getInstance().getOffices().get(0));
        ProfileManager profiles = ProfileManager.getInstance();
        String id = profiles.createProfile("demo", "demo", server.getBaseUrl());
        profiles.setActiveProfile(id);
        profiles.saveProfiles();
        // Built last so that it starts with the office and active profile already saved.
        activity = Robolectric.buildActivity(MobiAudit.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The switch to the page is not immediate, so this polls until the fragment container holds a
     * WebFragment.
     */
    private WebFragment openProfilePage() throws Exception {
        activity.openProfilePage();
        idleUntil(() -> shown(activity) instanceof WebFragment);
        return (WebFragment) shown(activity);
    }

    private static ShadowWebView web(WebFragment fragment) {
        WebView view = fragment.getView().findViewById(R.id.webView);
        return shadowOf(view);
    }

    /** The session call comes first, then the page loads with its cookies; the page answers back. */
    @Test
    public void profilePageLoadsAfterTheSession() throws Exception {
        WebFragment fragment = openProfilePage();
        // The URL is loaded only after the session call returns, so the test waits for it before
        // checking the cookie.
        idleUntil(() -> web(fragment).getLastLoadedUrl() != null);
        assertEquals(server.getBaseUrl(), web(fragment).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(server.getBaseUrl()).contains("SMSESSION="));
        View mask = fragment.getView().findViewById(R.id.loading_mask);
        // The mask stays up after the load until the page itself calls hideLoading.
        assertEquals(View.VISIBLE, mask.getVisibility());

        // The object registered under "MobiAuditJobs" is the one the page's script calls into.
        MAJWebJSStuff bridge = (MAJWebJSStuff) web(fragment).getJavascriptInterface("MobiAuditJobs");
        bridge.hideLoading();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, mask.getVisibility());

        // The format receives the picked year, month and day as the picker reports them, with no
        // shift of the month index; the assertion below expects the same three numbers that
        // updateDate is given.
        bridge.showDatePicker("dateSet(%d,%d,%d)", 2026, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dateSet(2026,4,17)", web(fragment).getLastEvaluatedJavascript());

        // Back asks the page first; the page leaves it to the app, which goes back to the inbox
        activity.onBackPressed();
        // Back is first offered to the page as evaluated script; the fragment stays until the page
        // answers.
        assertTrue(web(fragment).getLastEvaluatedJavascript().contains("_mobileAppBackBtnHandler()"));
        assertTrue(shown(activity) instanceof WebFragment);
        // The page's answer that it did not handle back, after which the app returns to the inbox.
        bridge.backNotHandled();
        idleUntil(() -> shown(activity) instanceof InboxFragment);
    }

    /** With the server down the error bar offers a retry; tapping its message reloads once it is back. */
    @Test
    public void serverDownShowsRetry() throws Exception {
        // Kept so the server can come back on the same address the profile points at.
        int port = server.getPort();
        server.stop();
        WebFragment fragment = openProfilePage();
        View bar = fragment.getView().findViewById(R.id.status_bar);
        idleUntil(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.status_retry).getVisibility());
        // A failed session call means the page is never loaded.
        assertNull(web(fragment).getLastLoadedUrl());
        snap(activity.getWindow().getDecorView(), "web-retry");

        server = StandInServer.start(port, data, true);
        // The retry is triggered by tapping the message view, not the retry view.
        fragment.getView().findViewById(R.id.status_message).performClick();
        idleUntil(() -> web(fragment).getLastLoadedUrl() != null);
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** A session with no cookie for the profile's address (a plain http one) ends in the error bar, not a lasting mask. */
    @Test
    public void sessionWithoutItsCookieShowsTheErrorBar() throws Exception {
        // The two-argument start replaces the HTTPS server, and the profile is pointed at its new
        // address; the session then yields no cookie for that address.
        server.stop();
        server = StandInServer.start(0, data);
        ProfileManager.getInstance().getActiveProfile().setUrl(server.getBaseUrl());
        WebFragment fragment = openProfilePage();
        View bar = fragment.getView().findViewById(R.id.status_bar);
        idleUntil(() -> bar.getVisibility() == View.VISIBLE);
        // Once the bar shows, the mask must be hidden, or it would cover the screen with nothing
        // behind it.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.loading_mask).getVisibility());
        assertNull(web(fragment).getLastLoadedUrl());
    }

    /** A refused sign-in is told apart from a missing connection. */
    @Test
    public void wrongPasswordIsShown() throws Exception {
        // With a refused password the bar's text must be the localized wrong-password string
        // rather than a connection message.
        ProfileManager.getInstance().getActiveProfile().setPassword("wrong");
        WebFragment fragment = openProfilePage();
        View bar = fragment.getView().findViewById(R.id.status_bar);
        idleUntil(() -> bar.getVisibility() == View.VISIBLE);
        TextView message = fragment.getView().findViewById(R.id.status_message);
        assertEquals(Localizer.getInstance().getString("ma_sync_wrong_password"), message.getText().toString());
        assertNull(web(fragment).getLastLoadedUrl());
    }
}
