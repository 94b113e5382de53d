package com.cylara.mobiaudit.tracking;

import static org.junit.Assert.assertEquals;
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

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;

import net.sqlcipher.database.SQLiteDatabase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.DatabaseFactory;

@RunWith(RobolectricTestRunner.class)
public class GeoTrackingServiceTest {

    private Application app;
    private Profile profile;

    @Before
    public void startTrackingForAnActiveProfile() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String profileId = ProfileManager.getInstance().createProfile("shopper", "secret", "http://127.0.0.1:9");
        ProfileManager.getInstance().setActiveProfile(profileId);
        profile = ProfileManager.getInstance().getProfile(profileId);
        GeoTrackingService.start();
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    /** The tracking rows as the sync reads them: time;type;lat;lon;accuracy;surveyid. */
    private List<String> trackingRows() {
        SQLiteDatabase db = DatabaseFactory.createHandle(app, profile).getDatabase();
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("select t.rowid, t.* from tracking t", null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("time")) + ";" + c.getString(c.getColumnIndex("type")) + ";"
                        + c.getString(c.getColumnIndex("lat")) + ";" + c.getString(c.getColumnIndex("lon")) + ";"
                        + c.getString(c.getColumnIndex("accuracy")) + ";" + c.getString(c.getColumnIndex("surveyid")));
            }
        } finally {
            db.close();
        }
        return rows;
    }

    @Test
    public void eachFixBecomesATrackingRowForTheSync() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            // 2026-03-01 09:30:00 and 09:31:00 UTC
            give(48.8566, 2.3522, 12, 1772357400000L);
            give(48.857, 2.353, 9.5f, 1772357460000L);
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(List.of("2026-03-01 09:30:00;;48.8566;2.3522;12;null",
                "2026-03-01 09:31:00;;48.857;2.353;9.5;null"), trackingRows());
    }

    @Test
    public void aProfileWithTrackingStoppedRecordsNothing() {
        profile.setGeoTrackingIsStoped(true);
        give(48.8566, 2.3522, 12, 1772357400000L);
        assertTrue(trackingRows().isEmpty());
    }
}
