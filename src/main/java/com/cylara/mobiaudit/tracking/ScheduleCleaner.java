/*
 * Stops GeoTrackingService only when ProfileManager reports no active profile left. While a
 * profile is still active, tracking keeps running for that profile.
 */
package com.cylara.mobiaudit.tracking;

import android.content.Context;
import android.content.Intent;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.model.ProfileManager;

/**
 * Cancels what runs on a schedule for a removed profile: the geo tracking, once no active profile
 * is left for it to track.
 */
public class ScheduleCleaner {

    public static void cancel(String profileId) {
        if (ProfileManager.getInstance().getActiveProfile() == null) {
            Context context = BaseApplication.getAppContext();
            context.stopService(new Intent(context, GeoTrackingService.class));
        }
    }
}
