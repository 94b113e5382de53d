/*
 * Checks InboxStore persistence across simulated restarts. Surveys saved per profile come back and
 * feed SurveyListModel and the inbox list. The inbox file is encrypted when the app preference or
 * the profile type calls for it. Recorded geolocations survive per survey until that survey is
 * cleared. AppRestart runs before each test and between writing and reading, so every read must
 * come from disk.
 */
package com.cylara.mobiaudit.model;

import static com.cylara.mobiaudit.InboxFixture.snap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class InboxStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshStart() throws Exception {
        AppRestart.run();
    }

    /**
     * All surveys share client 12, location 7 and script k1, so any number of them form a single
     * client summary.
     */
    private static Survey survey(String id, String name) {
        return new Gson().fromJson("{id:'" + id + "', name:'" + name + "', clientID:'12', clientName:'Bakery chain',"
                + " locid:'7', location:'Main street', scriptKey:'k1'}", Survey.class);
    }

    /** As the sync leaves it: the surveys in the profile's inbox, saved. */
    private static void saveInbox(String profileId, Survey... surveys) {
        // Surveys are added to the in-memory inbox first; saveInbox then writes the whole inbox
        // for the profile.
        for (Survey survey : surveys) {
            InboxStore.getInstance().getInbox(profileId).getSurveys().add(survey);
        }
        InboxStore.getInstance().saveInbox(profileId);
    }

    private String inboxFile(String profileId) throws Exception {
        // ISO-8859-1 maps every byte to one char, so contains() can search for plain text in an
        // encrypted file without decoding errors.
        return new String(Files.readAllBytes(new File(context.getFilesDir(), profileId + "data.txt").toPath()),
                StandardCharsets.ISO_8859_1);
    }

    /**
     * The inbox the sync saved is the one the inbox screen lists after a restart, each survey with
     * its profile.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedInboxIsListedAfterRestart() throws Exception {
        // An office is set first; without one, MobiAudit hands over to the office chooser instead
        // of the inbox.
        OfficeSettings.getInstance().setOffice(OfficeSettings.getInstance().getOffices().get(0));
        String id = ProfileManager.getInstance().createProfile("anna", "pw", "https://office.example");
        saveInbox(id, survey("101", "Shop visit"), survey("102", "Phone check"));

        AppRestart.run();
        MobiAudit activity = Robolectric.buildActivity(MobiAudit.class).setup().get();
        SurveyListModel model = SurveyListModel.getInstance();
        long end = System.currentTimeMillis() + 5000;
        // Allows up to 5 s for the model to reach two surveys, idling the main looper between
        // checks so work posted to it runs.
        while (model.getCount() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, model.getCount());
        // After the restart, each survey is joined again to its profile by id.
        assertEquals(id, model.getSurvey(0).getProfile().getId());
        assertEquals(1, model.getClientSummaries().size());
        assertEquals(2, model.getClientSummaries().get(0).getInstanceCount());
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The list shows one row: the single client with its two instances.
        assertEquals(1, list.getAdapter().getCount());
        snap(activity.getWindow().getDecorView(), "inbox-restart");
    }

    /**
     * With the app's files unencrypted, a V2 profile's inbox is still encrypted, also after its
     * credentials change; an older profile's is plain. Both are read back after a restart.
     */
    @Test
    public void inboxIsEncryptedWhenAppOrProfileSaysSo() throws Exception {
        // File encryption is turned off before the restart, so the app starts with it off.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_ENCRYPTED", false).commit();
        AppRestart.run();
        ProfileManager manager = ProfileManager.getInstance();
        String v2 = manager.createProfile("anna", "pw", "https://office.example");
        // older is built directly and given a fixed id, so its inbox file name is known.
        Profile older = new Profile("ben", "pw", "https://office.example", true);
        older.setId("older");
        manager.addProfile(older);
        saveInbox(v2, survey("101", "Shop visit"));
        saveInbox("older", survey("201", "Phone check"));
        // The file checks below run after v2's credentials change, so they also cover that path.
        manager.updateProfileCredentials(v2, "anna2", "pw2", "https://office.example");

        // v2's file does not contain the survey name, so it is encrypted; the older profile's file
        // holds its survey name in plain text.
        assertFalse(inboxFile(v2).contains("Shop visit"));
        assertTrue(inboxFile("older").contains("Phone check"));

        AppRestart.run();
        // After the restart, both files are read back, encrypted and plain.
        assertEquals("Shop visit", InboxStore.getInstance().getInbox(v2).getSurveyById("101").getName());
        assertEquals("Phone check", InboxStore.getInstance().getInbox("older").getSurveyById("201").getName());
    }

    /**
     * The fixes the survey page records are kept per survey across a restart, and dropped for
     * that survey alone once the sync has posted it.
     */
    @Test
    public void geolocationsAreKeptPerSurveyUntilPosted() throws Exception {
        String id = ProfileManager.getInstance().createProfile("anna", "pw", "https://office.example");
        ArrayList<GeoLocation> fixes = new ArrayList<>();
        fixes.add(new Gson().fromJson("{time:'t1', type:'gps', lat:'1', lon:'2', accuracy:'5'}", GeoLocation.class));
        // The same list of fixes is recorded for two surveys of the profile.
        InboxStore.getInstance().replaceGeoLocations(id, "101", fixes);
        InboxStore.getInstance().replaceGeoLocations(id, "102", fixes);

        AppRestart.run();
        InboxStore store = InboxStore.getInstance();
        // getGeoString joins time, type, lat, lon and accuracy with ';' and ends with '|'.
        assertEquals("t1;gps;1;2;5|", store.loadGeoLocations(id, "101").get(0).getGeoString());
        // Clearing survey 101 drops its fixes only; survey 102 keeps its one entry.
        store.clearSurveyFromInbox(id, "101");
        assertTrue(store.loadGeoLocations(id, "101").isEmpty());
        assertEquals(1, store.loadGeoLocations(id, "102").size());
    }
}
