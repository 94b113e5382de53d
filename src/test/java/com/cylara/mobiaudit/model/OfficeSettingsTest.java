/*
 * Checks how OfficeSettings chooses an office when the app starts: AppRestart.run() before each
 * test gives a fresh install with no office, and removing one preference flag before a second
 * restart makes that start treat the install as an older one, which gets the office named OTHER
 * and the worldwide URL.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfficeSettingsTest {

    @Before
    public void freshStart() throws Exception {
        AppRestart.run();
    }

    /**
     * A fresh install keeps asking until an office is picked; an install from before the chooser
     * gets the default office.
     */
    @Test
    public void onlyAnOlderInstallGetsTheDefaultOffice() throws Exception {
        assertNull(OfficeSettings.getInstance().getOffice());
        // Only this flag is dropped, so the second start below differs from the first in nothing
        // else.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove("PREFERENCE_SHOULD_NOT_SET_OFFICE_TO_DEFAULT").commit();

        AppRestart.run();

        assertEquals("OTHER", OfficeSettings.getInstance().getOffice().getName());
        assertTrue(OfficeSettings.getInstance().usesWorldwideUrl());
    }
}
