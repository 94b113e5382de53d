/*
 * Checks that the geofencing preference drives GeoFencingService: writing "on" to
 * pref_oo_geofencing starts it and "off" stops it. The recorded start intent is used to build and
 * run the service so that it can be seen entering and then leaving the foreground.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class GeoFencingServiceTest {

    /** The geofencing setting starts the foreground service; turning it off stops it. */
    @Test
    public void serviceFollowsTheSetting() {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing may be started before the preference is set, so the started service below comes
        // from that change alone.
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_oo_geofencing", "on").commit();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeoFencingService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start request without running the service, so the service is
        // built from the recorded intent and given onStartCommand with flags 0 and start id 1.
        ServiceController<GeoFencingService> service = Robolectric.buildService(GeoFencingService.class, started).create().startCommand(0, 1);
        ShadowService shadow = shadowOf(service.get());
        assertNotNull(shadow.getLastForegroundNotification());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_oo_geofencing", "off").commit();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(GeoFencingService.class.getName(), stopped.getComponent().getClassName());
        // The stop request is only recorded too, so destroy() runs the teardown that must take the
        // service out of the foreground.
        service.destroy();
        assertTrue(shadow.isForegroundStopped());
    }
}
