/*
 * Sends one app-wide event to every known profile's activity log, writing the same code and
 * message once for each profile.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Profile;

/**
 * An app-wide event goes into the activity log of every profile.
 */
public class EventLogger {

    public static void logEvent(String code, String message) {
        for (Profile profile : ProfileManager.getInstance().getProfiles()) {
            ActivityLog.log(profile.getId(), "0", code, message);
        }
    }
}
