/*
 * Tests for GeoTrackingService on an active profile. Setup grants location permissions, creates
 * and activates a profile, then starts the service and runs its start command, so simulated
 * locations reach it. Each location the service takes becomes a row in the profile's "tracking"
 * table, and trackingRowCount counts those rows. One test uploads two recorded locations to a
 * StandInServer through a manual sync, then checks the server's log and that the table is empty
 * afterwards. The other test checks that a profile with tracking stopped records nothing.
 */
package com.cylara.mobiaudit.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.AppSession;
import database.DatabaseFactory;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GeoTrackingServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private Profile profile;

    @Before
    public void startTrackingForAnActiveProfile() {
        app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the service starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The URL given here is used by the stopped-tracking test. The upload test replaces it
        // with the server's URL.
        String profileId = ProfileManager.getInstance().createProfile("shopper", "secret", "http://127.0.0.1:9");
        ProfileManager.getInstance().setActiveProfile(profileId);
        profile = ProfileManager.getInstance().getProfile(profileId);
        GeoTrackingService.start();
        // GeoTrackingService.start only asks for the service to be started. The shadow records
        // that intent, and buildService then runs create and startCommand on it so the service
        // actually receives locations.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GeoTrackingService.class, started).create().startCommand(0, 1);
    }

    /** The device reports a fix; the service takes one a minute at most. */
    private void give(double lat, double lon, float accuracy, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        // Advancing the main looper by a minute gives the service time to take the location. Since
        // it takes at most one a minute, this is also why two calls to give in a row both get
        // recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    private long trackingRowCount() {
        // Each count opens its own database handle and closes it in finally, so no handle is held
        // open during the sync.
        SQLiteDatabase db = DatabaseFactory.createHandle(app, profile).getDatabase();
        try (Cursor c = db.rawQuery("select count(*) from tracking", null)) {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void recordedFixesAreUploadedByTheNextSyncAndLeaveTheTable() throws Exception {
        File data = tmp.newFolder("server");
        // The server's account list holds the same user name and password the profile was created
        // with, so the sync can log in.
        Files.write(new File(data, "accounts.json").toPath(),
                "[{\"username\":\"shopper\",\"password\":\"secret\"}]".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server pick a free port, which getBaseUrl then reports.
        StandInServer server = StandInServer.start(0, data);
        try {
            profile.setUrl(server.getBaseUrl());
            for (Profile other : ProfileManager.getInstance().getProfiles()) {
                // Only the profile under test is marked active, so it is the one the manual sync
                // works on.
                other.setActive(other == profile);
            }
            TimeZone zone = TimeZone.getDefault();
            // The default zone is changed only while the locations are recorded, and restored in
            // finally. The expected log lines carry the UTC clock times of the two locations, so
            // the test checks that recording does not use the local zone.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
            try {
                // 2026-03-01 09:30:00 and 09:31:00 UTC
                give(48.8566, 2.3522, 12, 1772357400000L);
                give(48.857, 2.353, 9.5f, 1772357460000L);
            } finally {
                TimeZone.setDefault(zone);
            }
            assertEquals(2, trackingRowCount());

            MobiAudit main = Robolectric.buildActivity(MobiAudit.class).setup().get();
            main.startManualSync();
            // The sync runs off the main thread. This loop polls for at most 600 × 50 ms = 30 s,
            // idling the main looper each time so callbacks posted by the sync can run.
            for (int i = 0; i < 600 && AppSession.getInstance().syncInProgress; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(AppSession.getInstance().syncInProgress);
            String log = new String(Files.readAllBytes(new File(data, "geotracking.log").toPath()), StandardCharsets.UTF_8);
            // Each log line is time;;latitude;longitude;accuracy;. An accuracy of 12 is written
            // without decimals, while 9.5 keeps its fraction.
            assertTrue(log, log.contains(" shopper\n2026-03-01 09:30:00;;48.8566;2.3522;12;\n2026-03-01 09:31:00;;48.857;2.353;9.5;\n"));
            // The upload also removes the uploaded rows from the table.
            assertEquals(0, trackingRowCount());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aProfileWithTrackingStoppedRecordsNothing() {
        profile.setGeoTrackingIsStoped(true);
        give(48.8566, 2.3522, 12, 1772357400000L);
        assertEquals(0, trackingRowCount());
    }
}
