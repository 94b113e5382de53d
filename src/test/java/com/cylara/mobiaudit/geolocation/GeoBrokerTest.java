/*
 * Drives GeoBroker through Robolectric's LocationManager. Fixes are simulated on the shadow and
 * the main looper is idled so scheduled work runs; results are read as the last URL the survey
 * WebView loaded. The survey tests open SurveyActivity the way the main screen does and call the
 * page's MobiAudit bridge, while the last test uses the application's broker directly. Every path
 * first waits until the broker has registered a LocationManager listener, after the Play services
 * fallback.
 */
package com.cylara.mobiaudit.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.survey.MobiAuditJSStuff;
import com.cylara.mobiaudit.survey.SurveyActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoBrokerTest {

    private LocationManager locationManager;

    @Before
    public void grantLocation() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted up front, so the broker can register for updates
        // without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location fix(double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix
        // counts as fresh. The stale-fix test moves only the wall-clock time back.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** The device reports a fix; the legacy listener takes the next one 3 s later at the earliest. */
    private Location give(Location l) {
        shadowOf(locationManager).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The same Location object is returned, so tests can compare it with what the broker
        // reports or what the page receives.
        return l;
    }

    /** Play services answers "unavailable" (code 9) from its own thread; the broker then starts the legacy listener. */
    private void awaitFallback() throws InterruptedException {
        // Polls at most 300 times, 10 ms apart (about 3 s), idling the main looper each time so
        // callbacks posted from the other thread run. On a timeout it returns silently, and the
        // later assertions fail instead.
        for (int i = 0; i < 300 && shadowOf(locationManager).getLocationUpdateListeners().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens a survey the way the main screen does and returns its page. */
    private WebView openSurveyPage() throws InterruptedException {
        // The profile and its inbox entry exist only in memory, which is enough for openSurvey to
        // find the survey under its profile.
        String profileId = ProfileManager.getInstance().createProfile("shopper", "secret", "http://127.0.0.1:9");
        Survey survey = new Survey();
        survey.setId("s-geo");
        survey.setProfile(ProfileManager.getInstance().getProfile(profileId));
        InboxStore.getInstance().getInbox(profileId).surveys.add(survey);
        MobiAudit main = Robolectric.buildActivity(MobiAudit.class).setup().get();
        main.openSurvey(survey, false, null);
        // The Intent that openSurvey started is used to build SurveyActivity the way the system
        // would.
        Intent open = shadowOf(main).getNextStartedActivity();
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class, open).setup().get();
        // Waiting here means the tests feed fixes only after the legacy listener is registered.
        awaitFallback();
        return activity.findViewById(R.id.webView1);
    }

    /**
     * Builds the exact URL the page should be sent. For example, fix(48.8566, 2.3522, 8) gives
     * javascript:geo.gotCurrentPosition(48.8566,2.3522, 0.0,8.0,0.0,0.0,<time>), with accuracy
     * printed as a float.
     */
    private static String position(Location l) {
        return "javascript:geo.gotCurrentPosition(" + l.getLatitude() + "," + l.getLongitude() + ", 0.0,"
                + l.getAccuracy() + ",0.0,0.0," + l.getTime() + ")";
    }

    @Test
    public void aFixFromTheLocationManagerReachesTheSurveyPage() throws InterruptedException {
        WebView page = openSurveyPage();
        MobiAuditJSStuff bridge = (MobiAuditJSStuff) shadowOf(page).getJavascriptInterface("MobiAudit");
        bridge.getAccurateLocationFix(20, 30, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // A 50 m fix leaves the page on survey.html; the 8 m fix that follows answers the request
        // with its position.
        give(fix(48.85, 2.35, 50));
        assertEquals("file:///android_asset/www/survey.html", shadowOf(page).getLastLoadedUrl());
        Location good = give(fix(48.8566, 2.3522, 8));
        assertEquals(position(good), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aStaleHeldFixWaitsForTheTimeoutAndAFreshOneAnswersAtOnce() throws InterruptedException {
        WebView page = openSurveyPage();
        MobiAuditJSStuff bridge = (MobiAuditJSStuff) shadowOf(page).getJavascriptInterface("MobiAudit");
        // The fix is accurate (5 m), but its time is moved back 60 s, so the broker holds it as
        // stale.
        Location held = fix(45.76, 4.83, 5);
        held.setTime(held.getTime() - 60000);
        give(held);

        // With 30 as the last argument, the stale fix is sent only once 30 s have passed: there is
        // nothing after 29 s and the held fix after 30 s.
        bridge.getAccurateLocationFix(20, 30, 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("file:///android_asset/www/survey.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(position(held), shadowOf(page).getLastLoadedUrl());

        // Once a fresh fix is held, the next request is answered on the first idle, without
        // waiting for the timeout.
        Location fresh = give(fix(45.77, 4.84, 5));
        bridge.getAccurateLocationFix(20, 30, 30);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(position(fresh), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void withoutPlayServicesTheBrokerFallsBackAndDropsImpossibleFixes() throws InterruptedException {
        GeoBroker broker = BaseApplication.getInstance().geoBroker;
        List<Location> heard = new ArrayList<>();
        // heard collects every fix the broker passes on to its change listener.
        broker.setChangeListener(heard::add);
        broker.start();
        awaitFallback();

        // Latitude 91 and longitude 181 are outside the valid ranges, so these fixes reach neither
        // the listener nor the current location.
        give(fix(91, 2.35, 5));
        give(fix(48.85, 181, 5));
        Location nowhere = give(fix(0, 0, 5));
        // The fix at (0, 0) reaches the listener but does not become the current location. Only
        // the good fix does both.
        assertNull(broker.getCurrentLocationN());
        Location good = give(fix(48.8566, 2.3522, 8));
        assertEquals(List.of(nowhere, good), heard);
        assertEquals(good, broker.getCurrentLocationN());
    }
}
