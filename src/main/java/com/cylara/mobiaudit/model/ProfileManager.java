/*
 * Keeps the app's account profiles in memory as a list and an id-keyed map that each mutation
 * updates together, and persists the map to the private file profiles through saveProfiles, which
 * also notifies a single change listener. loadProfiles must run before lookups: it reads and
 * decrypts that file, or, when the file is missing, migrates a legacy text file. Adding, removing
 * and toggling profiles also update InboxStore entries, while removal hands file, database,
 * session and schedule cleanup to removalExecutor. syncMspProfiles reconciles active profiles with
 * a list of MSP entries, and startTour and removeTourProfiles swap all profiles for a temporary
 * tour profile and back.
 */
package com.cylara.mobiaudit.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.tracking.GeoTrackingService;

import com.google.gson.reflect.TypeToken;
import org.apache.commons.io.IOUtils;
import session.MspInfo;
import database.CacheDatabase;
import database.DatabaseFactory;
import database.DataSession;
import com.cylara.mobiaudit.tracking.ScheduleCleaner;
import storage.EncryptedStreams;
import util.FileUtils;
import storage.ProfileFileCleaner;
import util.RequestUtil;
import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ProfileManager {
    
    /**
     * Receives a call after each successful saveProfiles.
     */
    public interface ProfileChangeListener {
        void onProfilesChanged();
    }

    /**
     * Resolved once when the class is initialized; loadProfiles reads the legacy file from this
     * directory.
     */
    public static final String dataDirectory = BaseApplication.getStoragePath();

    /** Runs the cleanup of removed profiles in order, after a removed profile's last calls queued before it. */
    public static final Executor removalExecutor = Executors.newSingleThreadExecutor();

    /**
     * The holder's own construction still sees instance as null, so only a second construction,
     * such as one made by reflection, throws.
     */
    private ProfileManager() {
        if (InstanceHolder.instance != null)
            throw new IllegalStateException("Already instantiated");
    }
    
    /**
     * Ordered view of profilesById; both must hold the same Profile objects, since replaceProfile
     * finds the list position through the map's object.
     */
    private ArrayList<Profile> profiles = new ArrayList<>();
    /**
     * Only this map is written to disk, so list order after a reload follows HashMap iteration,
     * not insertion order.
     */
    private HashMap<String, Profile> profilesById = new HashMap<>();
    private boolean migratedFromLegacy = false;
    /**
     * Set before loading begins, so a failed load is not retried until reloadProfiles clears it.
     */
    boolean loaded = false;
    /**
     * Cache of the stored active id; while it is null, each lookup reads the preferences again.
     */
    private String activeProfileId = null;
    ProfileChangeListener listener;

    private String loadActiveProfileId() {
        if (activeProfileId != null) {
            return activeProfileId;
        }
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        activeProfileId = settings.getString("PREF_KEY_VNEXT_ACTIVE_PROFILE", null);
        return activeProfileId;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onProfilesChanged();
        }
    }

    public static ProfileManager getInstance() {
        return InstanceHolder.instance;
    }
    
    private static class InstanceHolder {
        private static final ProfileManager instance = new ProfileManager();
    }

    private ArrayList<String> collectUrls(ArrayList<Profile> profiles) {
        ArrayList<String> urls = new ArrayList<>();
        for(Profile e : profiles) urls.add(e.getUrl());
        return urls;
    }

    /**
     * Active MAJ profiles are left alone. Other active profiles whose URL is not among the infos
     * are removed, and each info whose URL matches no kept profile becomes a new profile with the
     * active MAJ profile's credentials and a random id. Inactive profiles take no part, so an info
     * matching only an inactive profile still adds one. Returns true if anything was removed or
     * added. Example: active MAJ, A at url a, B at url b, infos [a, c]: B is removed, a profile
     * for c is added, and the result is true.
     */
    public synchronized boolean syncMspProfiles(List<MspInfo> infos) {
        boolean result = false;
        Profile majProfile = getActiveMajProfile();
        // A fresh list, so removeProfile can shrink the field list without disturbing this loop.
        ArrayList<Profile> profiles = getActiveProfiles();
        ArrayList<Profile> remainingProfiles = new ArrayList<>();
        List<String> mspUrls = MspInfo.extractUrls(infos);
        List<String> remainingProfileUrls;
        for (Profile e : profiles) {
            if (e.isMAJ()) {
                
            }
            else if (!mspUrls.contains(e.getUrl())) {
                removeProfile(e.getId());
                result = true;
            }
            else remainingProfiles.add(e);
        }
        // Computed once, so infos are matched only against profiles kept above, not against ones
        // added in the next loop.
        remainingProfileUrls = collectUrls(remainingProfiles);
        for (MspInfo e : infos){
            if (remainingProfileUrls.contains(e.getUrl())) {
                
            }
            else{
                // majProfile must be non-null here; with no active, logged-in MAJ profile this
                // call fails.
                Profile profile = new Profile(
                        majProfile.getUsername(), 
                        majProfile.getPassword(), 
                        e.getUrl());
                
                profile.setMspName(e.getName());
                profile.setMspEmail(e.getEmail());
                profile.setMspPhone(e.getPhone());
                profile.setMspId(e.getId());
                profile.setId(UUID.randomUUID().toString());
                addProfile(profile);
                result = true;
            }
        }
        return result;
    }
    
    /**
     * profileId must exist. The registration id is cleared on every toggle, the change is saved,
     * and the inbox entry is added or removed to follow the new state.
     */
    public Profile toggleActive(String profileId) {
        Profile profile = profilesById.get(profileId);
        profile.setActive(!profile.getActive());
        profile.setGCMRegistrationId(null);
        saveProfiles();

        InboxStore entryManager = InboxStore.getInstance();

        if (profile.getActive()) {
            entryManager.addEntry(profile);
        }
        else {
            entryManager.removeEntry(profile);
        }

        return profile;
    }
    
    /**
     * Does nothing without an active MAJ profile, with a null alias, or when the alias is
     * unchanged. Otherwise the same object is passed to replaceProfile so the change is saved.
     */
    public void setIdentityAlias(String alias) {
        Profile profile = getActiveMajProfile();
        if (profile == null) return;
        if (alias == null) return;
        if (alias.equals(profile.getIdentityAlias())) return;
        profile.setIdentityAlias(alias);
        replaceProfile(profile.getId(), profile);
    }
    
    /**
     * profileId must exist: an unknown id gives index -1, and set throws. The new object takes
     * over the old one's encrypted-format flag and storage database password, then replaces the
     * old one in both the list and the map and is saved.
     */
    public void replaceProfile(String profileId, Profile profile) {
        
        int index = profiles.indexOf(profilesById.get(profileId));
        
        Profile profileOld = getProfile(profileId);
        if(profileOld != null){
            profile.setEncrytedFileFormatV2(profileOld.isEncrytedFileFormatV2());
            profile.setStorageDBPassword(profileOld.getStorageDBPassword());
        }

        profiles.set(index, profile);
        profilesById.put(profileId, profile);
        
        saveProfiles();
    }
    
    /**
     * Copies only the active flag, the id and the two database passwords, plus what replaceProfile
     * copies; other fields come from the Profile constructor. profileId must exist.
     */
    public void updateProfileCredentials(String profileId, String uname, String pw, String url) {
        
        Profile oldProfile = getProfile(profileId);
        
        Profile profile = new Profile(uname, pw, url, oldProfile.getActive());
        profile.setId(profileId);
        profile.setStorageDBPassword(oldProfile.getStorageDBPassword());
        profile.setGeoTrackingDBPassword(oldProfile.getGeoTrackingDBPassword());
        replaceProfile(profileId, profile);
    }
    
    /**
     * Returns the random UUID assigned as the profile's id.
     */
    public String createProfile(String username, String password, String url) {

        Profile profile = new Profile(username, password, url);

        String id = UUID.randomUUID().toString();
        profile.setId(id);

        ProfileManager.getInstance().addProfile(profile);

        return id;
    }

    /**
     * Appends to the list, so the id must not already be present for the list and map to stay
     * paired.
     */
    public void addProfile(Profile profile) {
        profiles.add(profile);
        profilesById.put(profile.getId(), profile);
        saveProfiles();

        InboxStore.getInstance().addEntry(profile);
    }

    public int getProfileCount() {
        return profiles.size();
    }

    /**
     * profileId must exist. List, map and file updates happen before returning. File, database,
     * session and schedule cleanup runs on removalExecutor, after the work queued there before it. A failure in the database/cache
     * block or in the schedule cancel is only logged, and the remaining steps still run.
     */
    public void removeProfile(final String profileId) {
        // A missing id gives a null profile, and the getId call below throws.
        final Profile profile = profilesById.get(profileId);
        profiles.remove(profile);
        profilesById.remove(profile.getId());
        saveProfiles();

        InboxStore entryManager = InboxStore.getInstance();

        entryManager.removeEntry(profile);

        removalExecutor.execute(new Runnable() {
            public void run() {
                // Deletes a file named by the id plus data.txt beside the per-profile directory,
                // then the directory itself.
                FileUtils.deleteFile(BaseApplication.getStoragePath() + profileId + "data.txt");
                FileUtils.deleteDirectory(BaseApplication.getStoragePath() + profileId);
                ProfileFileCleaner.clean(profileId);

                try {
                    DatabaseFactory.deleteDatabase(profileId);
                    DataSession.clear(profileId);
                    CacheDatabase.clear(profileId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs outside both try blocks, so an exception here ends the task and skips the
                // schedule cancel.
                BaseApplication.getInstance().getSessionManager().clearSession(profileId);
                try {
                    ScheduleCleaner.cancel(profileId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns a new list in list order, so callers may change it without affecting the manager.
     */
    public ArrayList<Profile> getActiveProfiles() {
        ArrayList<Profile> activeProfiles = new ArrayList<>();
        for (int i = 0; i < profiles.size(); i++) {
            Profile profile = profiles.get(i);
            if (profile.getActive()) {
                activeProfiles.add(profile);
            }
        }
        return activeProfiles;
    }
    
    /**
     * Returns the first active profile that is MAJ and not logged out, or null.
     */
    public Profile getActiveMajProfile() {
        for(Profile e : getActiveProfiles()) {
            if(e.isMAJ() && !e.isMAJLogedOut()) return e;
        }
        return null;
    }

    public Profile getProfile(String id) {
        return profilesById.get(id);
    }

    public Profile getProfileAt(int i) {
        return profiles.get(i);
    }

    /**
     * Returns the live list; changes made through it bypass the map and are not saved.
     */
    public ArrayList<Profile> getProfiles() {
        return profiles;
    }

    /**
     * Null when no active id is stored or that profile was removed.
     */
    public Profile getActiveProfile() {
        return getProfile(loadActiveProfileId());
    }

    /**
     * Reads the private file profiles and, when the app marks profiles as encrypted, unwraps the
     * stream encryption. It then decrypts the text, parses an id-to-profile map and rebuilds the
     * list from the map's values. A missing file triggers migration from the legacy file; other IO
     * errors are only printed. The launch event is not logged after the early return for an empty
     * legacy file.
     */
    public void loadProfiles() {

        if (loaded) return;
        loaded = true;
        
        try {
            InputStream data = BaseApplication.getAppContext().openFileInput("profiles");
            
            if (BaseApplication.getInstance().isProfilesEncrypted()) {
                data = EncryptedStreams.decryptStream(data); 
            }
            
            String encryptedText = IOUtils.toString(data, StandardCharsets.UTF_8);
            IOUtils.closeQuietly(data);
            String profilesJSON = RequestUtil.decrypt(encryptedText);

            Gson gson = new Gson();
            java.lang.reflect.Type t = new TypeToken<HashMap<String, Profile>>() {}.getType();

            profilesById = new HashMap<>();
            profiles = new ArrayList<>();
            profilesById = gson.fromJson(profilesJSON, t);

            for (String id : profilesById.keySet()) {
                profiles.add(profilesById.get(id));
            }
            
            // Removes at most one demo profile and stops right after, so the index shift from
            // removal never matters; the removal stays in memory until the next save.
            for (int i = 0; i < profiles.size(); i++) {
                Profile profile = profiles.get(i);
                if (profile.isMobalyticsDemo()) {
                    profiles.remove(profile);
                    profilesById.remove(profile.getId());
                    break;
                }
            }
        }
        
        catch (FileNotFoundException e) {
            try {               
                String profilesData = FileUtils.readFile(dataDirectory + "multipleProfiles.txt");
                // An absent, empty or "{}" legacy file means nothing to migrate; returning here
                // also skips the launch event below.
                if (profilesData == null || profilesData.length() == 0 || profilesData.equals("{}")) {
                    return;
                }
                
                String multipleProfilesJSON = RequestUtil.decryptLegacy(profilesData);
                
                Gson gson = new Gson();
                java.lang.reflect.Type t = new TypeToken<HashMap<String, Profile>>() {}.getType();

                profilesById = new HashMap<>();
                profiles = new ArrayList<>();
                HashMap<String, Profile> legacyProfiles = gson.fromJson(multipleProfilesJSON, t);

                for (String id : legacyProfiles.keySet()) {
                    Profile profile = legacyProfiles.get(id);
                    // Legacy map keys are dropped, and each profile gets a new random id.
                    profile.setId(UUID.randomUUID().toString());
                    profiles.add(profile);
                    profilesById.put(profile.getId(), profile);
                }

                // Writing the new file means later launches find it and skip this branch.
                saveProfiles();
                migratedFromLegacy = true;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
        EventLogger.logEvent("APP START", "Application Launched");
    }
    
    public boolean isMigratedFromLegacy() {
        return migratedFromLegacy;
    }

    public void reloadProfiles() {
        loaded = false;
        loadProfiles();
    }

    /**
     * Inverse of startTour: deletes tour profiles, restores each other profile's active flag from
     * wasActive, then saves once; tempProfiles is the field list itself, not a copy.
     */
    public void removeTourProfiles() {
        ArrayList<Profile> tempProfiles = getProfiles();
        for (int i = 0; i < tempProfiles.size(); i++) {
            Profile profile = tempProfiles.get(i);
            if (profile.getIsTour()) {
                profiles.remove(profile);
                profilesById.remove(profile.getId());
                // the list shrank, so the next profile is now at index i
                i--;
            }
            else {
                profile.setActive(profile.getWasActive());
            }
        }
        saveProfiles();
    }

    /**
     * Serializes only the map, encrypts the JSON text with RequestUtil, then writes it to the
     * private file profiles. When the app marks profiles as encrypted, the write goes through an
     * encrypting stream, mirroring the layers loadProfiles removes. An IOException is rethrown
     * unchecked, and the listener is then not called.
     */
    public synchronized void saveProfiles() {
       
        Gson gsonWriter = new Gson();
        String profilesJSON = gsonWriter.toJson(profilesById);
        String encryptedTxt = RequestUtil.encrypt(profilesJSON);
        
        try {
            OutputStream output = null;
            OutputStream data = BaseApplication.getAppContext().openFileOutput("profiles", Context.MODE_PRIVATE);
            // output keeps the underlying file stream so that it is closed after the wrapping
            // stream.
            if (BaseApplication.getInstance().isProfilesEncrypted()) {
                output = data;
                data = EncryptedStreams.encryptStream(data);
            }
            data.write(encryptedTxt.getBytes());
            data.close();
            
            if (output != null) {
                output.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        notifyListener();
    }

    /**
     * Like setProfileOAuth, setPin and setVelocityUserUuid, this changes memory only; nothing is
     * saved until the next saveProfiles call.
     */
    public void setFirstSyncForAll(boolean b){
        for (int i = 0; i < profiles.size(); i++) {
            Profile profile = profiles.get(i);
            profile.isFirstSync = b;
        }
    }

    /**
     * profileId must exist; the flag is not saved here.
     */
    public void setProfileOAuth(String profileId, boolean oauth) {
        profilesById.get(profileId).setOAuth(oauth);
    }
    
    public void setListener(ProfileChangeListener listener) {
        this.listener = listener;
    }

    public void setPin(String profileId, String pin) {
        Profile profile = profilesById.get(profileId);
        profile.setPIN(pin);
    }

    /**
     * Throws for an unknown id; otherwise stores the id in preferences and updates the cache used
     * by getActiveProfile.
     */
    public void setActiveProfile(String profileId) {
        Profile profile = getProfile(profileId);
        if (profile == null) {
            throw new RuntimeException("No such profile!");
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        settings.edit().putString("PREF_KEY_VNEXT_ACTIVE_PROFILE", profileId).commit();
        activeProfileId = profileId;
    }

    public void setVelocityUserUuid(String profileId, String velocityUserUuid) {
        Profile profile = profilesById.get(profileId);
        profile.setVelocityUserUuid(velocityUserUuid);
    }

    /**
     * Records each profile's active state in wasActive and deactivates every profile, then adds
     * and saves a tour profile and stops GeoTrackingService. removeTourProfiles reverses this.
     */
    public void startTour() {
        ArrayList<Profile> accounts = getProfiles();
        for (int i = 0; i < accounts.size(); i++) {
            Profile old = accounts.get(i);
            old.setWasActive(old.getActive());
            if (old.getActive()) {
                old.setActive(false);
            }
        }

        Profile tourProfile = new Profile("demouser", "DEMO_PASSWORD_PLACEHOLDER", "https://ops.tour.example");
        tourProfile.setIsTour(true);
        tourProfile.setId(UUID.randomUUID().toString());
        profiles.add(tourProfile);
        profilesById.put(tourProfile.getId(), tourProfile);
        saveProfiles();

        Intent backgroundIntent = new Intent(BaseApplication.getAppContext(), GeoTrackingService.class);
        BaseApplication.getAppContext().stopService(backgroundIntent);
    }
}
