/*
 * Looks for an alias in three places, in order: on the profile object, in the in-memory map, then
 * on the server. Any value it finds is written back onto the profile. The singleton is created
 * lazily. The map is guarded by locking on the map itself, so the server call runs outside any
 * lock and two threads may both fetch.
 */
package com.cylara.mobiaudit.opportunities;

import com.cylara.mobiaudit.dao.Profile;

import java.util.HashMap;

import api.MobiAuditApi;
import session.SessionResponse;

/**
 * The identity alias that the server's pages and dataset calls take for a profile. It is read
 * from the profile's MSP list and kept per profile until the profile is removed.
 */
public class IdentityService {
    private static IdentityService instance;
    private final HashMap<String, String> aliases = new HashMap<String, String>();

    public static synchronized IdentityService getInstance() {
        if (instance == null) {
            instance = new IdentityService();
        }
        return instance;
    }

    /** Asks the server; null when it cannot be reached or refuses the profile. */
    public String fetchIdentityAlias(Profile profile) {
        String xml = MobiAuditApi.getMspList(profile);
        // Empty text, or a body containing authenticationFailure, counts as no answer. Nothing is
        // cached, so a later call asks again.
        if (xml == null || "".equals(xml) || xml.contains("authenticationFailure")) {
            return null;
        }
        String alias;
        try {
            alias = SessionResponse.parse(xml).getAlias();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // A null alias is not stored, so the next getIdentityAlias for the profile fetches again.
        if (alias != null) {
            profile.setCachedIdentityAlias(alias);
            synchronized (aliases) {
                aliases.put(profile.getId(), alias);
            }
        }
        return alias;
    }

    /** The kept alias, fetched when there is none yet. */
    public String getIdentityAlias(Profile profile) {
        String alias = profile.getCachedIdentityAlias();
        if (alias == null) {
            synchronized (aliases) {
                alias = aliases.get(profile.getId());
            }
        }
        if (alias == null) {
            alias = fetchIdentityAlias(profile);
        } else {
            // Copies a map hit onto the profile, so later calls for the same profile object return
            // without taking the lock.
            profile.setCachedIdentityAlias(alias);
        }
        return alias;
    }

    /**
     * Clears only the map; any alias cached on the Profile object itself stays.
     */
    public void removeProfileData(String profileId) {
        synchronized (aliases) {
            aliases.remove(profileId);
        }
    }
}
