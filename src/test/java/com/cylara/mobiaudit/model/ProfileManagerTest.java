/*
 * Checks that ProfileManager keeps accounts across restarts in both the encrypted and the
 * unencrypted storage modes, takes over a legacy profiles file once, and removes every trace of a
 * deleted account. Each test starts from AppRestart.run() and calls it again wherever on-disk
 * state must be read back. After each restart ProfileManager.getInstance() is called again so that
 * the checks read what the new start loaded.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.CacheDatabase;
import database.DataSession;
import database.DatabaseFactory;
import net.openid.appauth.AuthState;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshStart() throws Exception {
        AppRestart.run();
    }

    /**
     * Decodes as ISO-8859-1 because it maps every byte to exactly one char, so an encrypted,
     * non-text file can still be searched for plain strings without decoding errors.
     */
    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    /**
     * An account added on a fresh install is there again after a restart, as the active one, with
     * its database passwords; the "profiles" file shows none of it. A demo profile is not kept.
     */
    @Test
    public void addedProfileIsLoadedAgainAfterRestart() throws Exception {
        ProfileManager manager = ProfileManager.getInstance();
        String id = manager.createProfile("anna", "secret", "https://office.example");
        // The demo profile is marked with setMobalyticsDemo(true) so the restart can show that
        // such profiles are not kept, which the null lookup and the count of 1 below confirm.
        Profile demo = new Profile("demo", "demo", "https://demo.example");
        demo.setId("demo");
        demo.setMobalyticsDemo(true);
        manager.addProfile(demo);
        manager.setActiveProfile(id);
        Profile made = manager.getProfile(id);

        AppRestart.run();

        manager = ProfileManager.getInstance();
        Profile loaded = manager.getActiveProfile();
        assertEquals(id, loaded.getId());
        assertEquals("anna", loaded.getUsername());
        assertEquals("secret", loaded.getPassword());
        assertEquals(made.getStorageDBPassword(), loaded.getStorageDBPassword());
        assertEquals(made.getGeoTrackingDBPassword(), loaded.getGeoTrackingDBPassword());
        assertTrue(loaded.isEncrytedFileFormatV2());
        assertNull(manager.getProfile("demo"));
        assertEquals(1, manager.getProfileCount());
        // The raw profiles file must hold neither the user name nor the storage database password
        // in readable form.
        String file = text(context.getFileStreamPath("profiles"));
        assertFalse(file.contains("anna") || file.contains(made.getStorageDBPassword()));
    }

    /**
     * An install that kept its profiles unencrypted (PREF_ENCRYPTED false) still reads them back.
     */
    @Test
    public void unencryptedInstallReadsItsProfiles() throws Exception {
        // The flag is written before a restart because the storage mode is taken at start-up, as
        // isProfilesEncrypted() then shows.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_ENCRYPTED", false).commit();
        AppRestart.run();
        assertFalse(BaseApplication.getInstance().isProfilesEncrypted());
        String id = ProfileManager.getInstance().createProfile("ben", "pw", "https://office.example");

        AppRestart.run();

        assertEquals("ben", ProfileManager.getInstance().getProfile(id).getUsername());
    }

    /**
     * The old multipleProfiles.txt is taken over once: the profiles get new ids and are saved in
     * the new file, which the next start reads.
     */
    @Test
    public void legacyProfilesAreMigratedOnce() throws Exception {
        Profile old = new Profile("carl", "pw", "https://office.example");
        old.setId("old");
        // The legacy file is built by hand: the key is the SHA-256 digest of the package name,
        // which gives the 32 bytes an AES-256 key needs, and the plain text is a Gson map from the
        // old id to the profile.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(new Gson().toJson(Collections.singletonMap("old", old)).getBytes(StandardCharsets.UTF_8));
        // The ciphertext is placed after a 16-byte prefix and the whole is Base64-encoded without
        // line breaks, the layout the legacy reader is expected to accept.
        byte[] all = new byte[16 + data.length];
        System.arraycopy(data, 0, all, 16, data.length);
        Files.write(new File(context.getFilesDir(), "multipleProfiles.txt").toPath(), Base64.encode(all, Base64.NO_WRAP));

        AppRestart.run();

        ProfileManager manager = ProfileManager.getInstance();
        // isMigratedFromLegacy() is true on the start that did the migration, and the migrated
        // profile gets a fresh id instead of keeping "old".
        assertTrue(manager.isMigratedFromLegacy());
        Profile migrated = manager.getProfileAt(0);
        assertEquals("carl", migrated.getUsername());
        assertNotEquals("old", migrated.getId());

        // A second restart reads the new file; the flag back at false shows the legacy file was
        // not taken over again.
        AppRestart.run();

        assertFalse(ProfileManager.getInstance().isMigratedFromLegacy());
        assertEquals("carl", ProfileManager.getInstance().getProfile(migrated.getId()).getUsername());
    }

    /**
     * Removing an account deletes its inbox, survey files, databases and sign-in session, and
     * leaves the other account's data alone.
     */
    @Test
    public void removedProfileLeavesNoData() throws Exception {
        ProfileManager manager = ProfileManager.getInstance();
        String keep = manager.createProfile("dora", "pw", "https://office.example");
        String gone = manager.createProfile("emil", "pw", "https://office.example");
        Profile profile = manager.getProfile(gone);
        SurveyFileStore.saveViewState(gone, "s1", "<state/>");
        SurveyFileStore.saveViewState(keep, "s1", "<state/>");
        // Each of these calls creates one of the account's stores on disk, so the existence checks
        // below start with every file present.
        DatabaseFactory.createHandle(context, profile).getDatabase().close();
        new DataSession(context, gone).getDatabase().close();
        new CacheDatabase(context, gone).openDatabase().close();
        BaseApplication.getInstance().getSessionManager().put(gone, new AuthState());
        // The paths the removal must delete: the account's data.txt and folder in the files
        // directory, and its tracking, datasets and cache databases.
        File[] files = { new File(context.getFilesDir(), gone + "data.txt"), new File(context.getFilesDir(), gone),
                context.getDatabasePath(gone + "_tracking.db"), context.getDatabasePath(gone + "_datasets.db"),
                context.getDatabasePath(gone + "_cache.db") };
        for (File file : files) {
            assertTrue(file.getName(), file.exists());
        }

        manager.removeProfile(gone);

        // The session entry is polled for up to five seconds in 20 ms steps, since the test allows
        // it to vanish some time after removeProfile returns.
        long end = System.currentTimeMillis() + 5000;
        while (BaseApplication.getInstance().getSessionManager().get(gone) != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        for (File file : files) {
            assertFalse(file.getName(), file.exists());
        }
        assertNull(BaseApplication.getInstance().getSessionManager().get(gone));
        // The other account's data file and saved view state must still be there, showing the
        // removal touches only the one id.
        assertTrue(new File(context.getFilesDir(), keep + "data.txt").exists());
        assertEquals("<state/>", SurveyFileStore.loadViewState(keep, "s1", true));
        // After a restart the removed profile stays gone and one account remains, so the removal
        // also reached the stored list.
        AppRestart.run();
        assertNull(ProfileManager.getInstance().getProfile(gone));
        assertEquals(1, ProfileManager.getInstance().getProfileCount());
    }
}
