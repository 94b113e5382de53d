/*
 * Caches each profile's Inbox after the first read and writes it back to disk as Gson JSON through
 * SurveyFileStore. encrypted() picks the encryption for each profile, and reads and writes use the
 * same choice. Geolocations are never cached: every lookup or change rereads the whole per-survey
 * map from disk, and every change rewrites it. Callers get the live cached Inbox object, so any
 * change they make to it is kept on disk only once they call saveInbox. The inbox map and the
 * geolocation file are used under the instance's lock.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import storage.FileWriteException;

/**
 * One Inbox per profile, kept in memory and on disk as "/<profile>data.txt" (JSON, encrypted when
 * the app's or the profile's files are), with the geolocations the survey page recorded per survey
 * in "/<profile>/geolocations.txt".
 */
public class InboxStore {
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final InboxStore instance = new InboxStore();

    /**
     * Keyed by profile id. It holds the same Inbox objects handed to callers, so whatever they
     * change is what saveInbox serialises.
     */
    private final HashMap<String, Inbox> inboxes = new HashMap<>();

    public static InboxStore getInstance() {
        return instance;
    }

    private static String inboxPath(String profileId) {
        return BaseApplication.getStoragePath() + profileId + "data.txt";
    }

    private static String geoPath(String profileId) {
        return BaseApplication.getStoragePath() + profileId + "/geolocations.txt";
    }

    /**
     * Encryption applies when either the app-wide setting or the profile's V2 format asks for it.
     * An unknown profile falls back to the app setting alone. Reading and writing both go through
     * here, so a file is read back in the form it was written.
     */
    static boolean encrypted(String profileId) {
        Profile profile = ProfileManager.getInstance().getProfile(profileId);
        return BaseApplication.getInstance().isProfilesEncrypted() || (profile != null && profile.isEncrytedFileFormatV2());
    }

    /**
     * Read from disk on first use; a profile without a saved inbox gets an empty one. Surveys
     * without their profile (read from disk, or put in by the sync) get it here.
     */
    public synchronized Inbox getInbox(String profileId) {
        Inbox inbox = inboxes.get(profileId);
        if (inbox == null) {
            String json = SurveyFileStore.read(inboxPath(profileId), encrypted(profileId));
            // Gson returns null for empty text, and the next check turns that into a fresh Inbox.
            inbox = json == null ? null : new Gson().fromJson(json, Inbox.class);
            if (inbox == null) {
                inbox = new Inbox();
            }
            inboxes.put(profileId, inbox);
        }
        // This loop also runs on cache hits, so surveys added to an already cached inbox get their
        // profile as well.
        if (inbox.surveys != null) {
            for (Survey survey : inbox.surveys) {
                if (survey != null && survey.getProfile() == null) {
                    survey.setProfile(ProfileManager.getInstance().getProfile(profileId));
                }
            }
        }
        return inbox;
    }

    public synchronized void saveInbox(String profileId) {
        try {
            // getInbox loads or creates the inbox first, so saving a profile that was never read
            // writes an empty inbox.
            SurveyFileStore.write(inboxPath(profileId), new Gson().toJson(getInbox(profileId)), encrypted(profileId));
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, so callers of saveInbox need no
            // throws clause.
            throw new FileWriteException(e);
        }
    }

    /**
     * A profile that becomes active gets its inbox, saved at once.
     */
    public void addEntry(Profile profile) {
        getInbox(profile.getId());
        saveInbox(profile.getId());
    }

    /**
     * Drops the profile's inbox from memory; its file stays until the profile is removed.
     */
    public synchronized void removeEntry(Profile profile) {
        // The next getInbox for this id rereads the file, so unsaved changes to the dropped object
        // are lost.
        inboxes.remove(profile.getId());
    }

    public synchronized HashMap<String, ArrayList<GeoLocation>> getGeoLocationsForProfile(String profileId) {
        String json = SurveyFileStore.read(geoPath(profileId), encrypted(profileId));
        HashMap<String, ArrayList<GeoLocation>> map = json == null ? null
                : new Gson().<HashMap<String, ArrayList<GeoLocation>>>fromJson(json,
                        new TypeToken<HashMap<String, ArrayList<GeoLocation>>>() {}.getType());
        // A missing or empty file gives a new empty map, so callers can put into the result
        // without a null check.
        return map == null ? new HashMap<String, ArrayList<GeoLocation>>() : map;
    }

    public ArrayList<GeoLocation> loadGeoLocations(String profileId, String surveyId) {
        ArrayList<GeoLocation> list = getGeoLocationsForProfile(profileId).get(surveyId);
        // The list comes from a map freshly read from disk. Changing it has no effect until it is
        // passed to replaceGeoLocations.
        return list == null ? new ArrayList<GeoLocation>() : list;
    }

    /**
     * The whole file is read, modified and rewritten under the instance lock, so two replacements
     * for different surveys of one profile cannot drop each other's entry.
     */
    public synchronized void replaceGeoLocations(String profileId, String surveyId, ArrayList<GeoLocation> geoLocations) {
        HashMap<String, ArrayList<GeoLocation>> map = getGeoLocationsForProfile(profileId);
        // A null or empty list removes the survey's key instead of storing an empty list, so a
        // cleared survey leaves no entry in the file.
        if (geoLocations == null || geoLocations.isEmpty()) {
            map.remove(surveyId);
        } else {
            map.put(surveyId, geoLocations);
        }
        try {
            SurveyFileStore.write(geoPath(profileId), new Gson().toJson(map), encrypted(profileId));
        } catch (IOException e) {
            throw new FileWriteException(e);
        }
    }

    /**
     * After a post the server has the survey's geolocations: they are dropped here.
     */
    public void clearSurveyFromInbox(String profileId, String surveyId) {
        replaceGeoLocations(profileId, surveyId, null);
    }
}
