/*
 * Checks the quota feature end to end: syncing quotas from a StandInServer, counting surveys
 * finished on the device, the QuotasJSStuff report bridge, higher-level clients that sum a
 * location group, and upgrades of old quota databases. Most tests create a profile whose inbox has
 * one survey of client 7 at location 501, family 3, turn on quota support and feed the quotas JSON
 * straight to QuotaSyncer. The sync test instead runs the app's manual sync against the server.
 * State is read back through QuotaDatabaseHelper queries.
 */
package com.cylara.mobiaudit.quotas;

import static com.cylara.mobiaudit.InboxFixture.profileWithInbox;
import static com.cylara.mobiaudit.InboxFixture.rows;
import static com.cylara.mobiaudit.InboxFixture.survey;
import static com.cylara.mobiaudit.InboxFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.AppRestart;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.OfficeSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.opportunities.ApplyActivity;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaFamilie;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTarget;
import com.cylara.mobiaudit.survey.MobiAuditJSStuff;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.sqlcipher.Cursor;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.AppSession;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class QuotasTest {

    /**
     * The quotas JSON in the checked-in server data, read directly by the tests that do not start
     * the server.
     */
    private static final Path QUOTAS = Paths.get("stubs/server/data/quotas.json");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshStart() throws Exception {
        AppRestart.run();
    }

    /**
     * Parses a JSON array string of the kind the bridge methods return and gives back the object
     * at index.
     */
    private static JsonObject row(String json, int index) {
        return JsonParser.parseString(json).getAsJsonArray().get(index).getAsJsonObject();
    }

    /**
     * Lists each cell of client 7, location 501, family 3 as id:count+deviceCount from columns 0,
     * 3 and 4; the assertions show that the number after the plus is the device's unsynced
     * matches, so "12:0+1" means none from the server and one on the device.
     */
    private static String progress(QuotaDatabaseHelper dbh) {
        StringBuilder text = new StringBuilder();
        try (Cursor c = dbh.queryQuotaProgress(7, 501L, "3", false)) {
            while (c.moveToNext()) {
                text.append(c.getLong(0)).append(':').append(c.getInt(3)).append('+').append(c.getInt(4)).append(' ');
            }
        }
        return text.toString().trim();
    }

    /**
     * Sync against the stand-in: the quotas load once; the same version again keeps what the device
     * added; a new version replaces them.
     */
    @Test
    public void syncLoadsTheQuotasAndTheSameVersionChangesNothing() throws Exception {
        File data = tmp.newFolder("server");
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        StandInServer server = StandInServer.start(0, data);
        try {
            OfficeSettings.getInstance().setOffice(OfficeSettings.getInstance().getOffices().get(0));
            String profileId = ProfileManager.getInstance().createProfile("demo", "demo", server.getBaseUrl());
            ProfileManager.getInstance().setActiveProfile(profileId);
            ProfileManager.getInstance().setPin(profileId, "2580");
            MobiAudit main = Robolectric.buildActivity(MobiAudit.class).setup().get();
            sync(main);
            QuotaDatabaseHelper dbh = QuotaManager.getInstance().getQuotaDatabase(profileId);
            // After the first sync the version is v1, cell 11 has one completion from the server
            // and cell 12 has none.
            assertEquals("v1", dbh.getQuotaVersion());
            assertEquals("11:1+0 12:0+0", progress(dbh));

            // Records one unsynced match for survey 5001 in cell 12; a second sync with the same
            // version v1 keeps it, which gives 12:0+1.
            dbh.insertMatchNotSynced("5001", "501", 12L, "3", true);
            sync(main);
            assertEquals("v1", dbh.getQuotaVersion());
            assertEquals("11:1+0 12:0+1", progress(dbh));

            // A new version replaces the quotas, and the server now holds the device's completion.
            File quotas = new File(data, "quotas.json");
            // The server file is rewritten to v2 and gets a progress row for cell 12 at location
            // 501, family 3, count 1, inserted at the start of the progress array.
            String v2 = new String(Files.readAllBytes(quotas.toPath()), StandardCharsets.UTF_8).replace("\"v1\"", "\"v2\"")
                    .replace("\"progress\": [", "\"progress\": [{\"locationId\": 501, \"cellId\": 12, \"familyId\": 3, \"count\": 1},");
            Files.write(quotas.toPath(), v2.getBytes(StandardCharsets.UTF_8));
            sync(main);
            assertEquals("v2", dbh.getQuotaVersion());
            // With v2 the quotas are replaced: cell 12 now has 1 from the server and the device's
            // own match is gone, so it is not counted twice.
            assertEquals("11:1+0 12:1+0", progress(dbh));
        } finally {
            server.stop();
        }
    }

    /**
     * Starts a manual sync and waits at most 600 steps of 50 ms, 30 seconds in all, idling the
     * main looper at each step so callbacks posted by the sync can run and clear syncInProgress.
     */
    private static void sync(MobiAudit main) throws InterruptedException {
        main.startManualSync();
        for (int i = 0; i < 600 && AppSession.getInstance().syncInProgress; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(AppSession.getInstance().syncInProgress);
    }

    /** A profile in a quota client at location 501, with the stand-in's quotas loaded. */
    private QuotaDatabaseHelper quotaClient(String quotasJson) throws Exception {
        // The single survey s1 belongs to client 7 at location 501, family 3, the values the
        // report and counting tests query.
        String profileId = profileWithInbox("2580", survey("{id:'s1',protoId:'p1',clientID:'7',clientName:'Acme',"
                + "locid:'501',location:'Main Street',familyID:'3',scriptKey:'K1',scriptTitle:'Store visit'}"));
        // Quota support is switched on and the inbox saved, so the stored inbox carries the flag
        // as well as the one in memory.
        InboxStore.getInstance().getInbox(profileId).setQuotasSupport(true);
        InboxStore.getInstance().saveInbox(profileId);
        QuotaDatabaseHelper dbh = QuotaManager.getInstance().getQuotaDatabase(profileId);
        // The quotas JSON is given to QuotaSyncer directly, which fills the profile's quota
        // database without a server.
        new QuotaSyncer(ProfileManager.getInstance().getProfile(profileId), dbh).sync(quotasJson);
        return dbh;
    }

    /** Progress report from the scripts screen: the page's bridge counts the device's completion. */
    @Test
    public void progressReportCountsTheDeviceCompletion() throws Exception {
        QuotaDatabaseHelper dbh = quotaClient(new String(Files.readAllBytes(QUOTAS), StandardCharsets.UTF_8));
        // One unsynced match in cell 11 and one recorded completion give the device counts that
        // the report must show.
        dbh.insertMatchNotSynced("s1", "501", 11L, "3", true);
        dbh.recordInstanceCompletion("s1", "7", "3", "501", true);

        MobiAudit main = Robolectric.buildActivity(MobiAudit.class).setup().get();
        // Two taps on the first row bring up the screen whose menu holds the quota report button.
        tap(rows(main, 1), 0);
        tap(rows(main, 1), 0);
        // While a sync runs the report is refused with a message.
        AppSession.getInstance().syncInProgress = true;
        main.getToolbar().getMenu().performIdentifierAction(R.id.quota_report_button_menu, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("message_error"));
        AppSession.getInstance().syncInProgress = false;

        main.getToolbar().getMenu().performIdentifierAction(R.id.quota_report_button_menu, 0);
        // The report runs as its own ApplyActivity, built from the intent MobiAudit started for a
        // result.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ApplyActivity report = Robolectric.buildActivity(ApplyActivity.class, intent).setup().get();
        WebView web = report.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/wwwQuotaReport/QuotaReport.html?clientid=7&objType=L&objID=501",
                shadowOf(web).getLastLoadedUrl());
        QuotasJSStuff page = (QuotasJSStuff) shadowOf(web).getJavascriptInterface("JSNativeQuotas");

        JsonObject family = row(page.getFamilies("7"), 0);
        assertEquals("Retail", family.get("ProtoSurveyFamilyName").getAsString());
        // Cell 11 pairs the server's TargetMin 2 with CountCompleted 1 from the stub data and
        // CountInMobi 1 from the match inserted above; the family has two cells in all.
        String cells = page.getQuotaProgress("7", "501", family.get("ProtoSurveyFamilyID").getAsString());
        JsonObject open = row(cells, 0);
        assertEquals(11, open.get("QuotaStructureCellID").getAsInt());
        assertEquals(2, open.get("TargetMin").getAsInt());
        assertEquals(1, open.get("CountCompleted").getAsInt());
        assertEquals(1, open.get("CountInMobi").getAsInt());
        assertEquals(2, JsonParser.parseString(cells).getAsJsonArray().size());
        // A null family asks for the location's visit target across all families; family 3 alone
        // also gives 4.
        JsonObject visits = row(page.getCompletionTargets("7", "501", null), 0);
        assertEquals(4, visits.get("Target").getAsInt());
        assertEquals(1, visits.get("countInMobi").getAsInt());
        assertEquals(4, row(page.getCompletionTargets("7", "501", "3"), 0).get("Target").getAsInt());
        JsonObject group = row(page.getLocationGroupTargets("7", "501", "3"), 0);
        assertEquals(6, group.get("Target").getAsInt());
        assertEquals(3, group.get("Progress").getAsInt());
    }

    /** A survey of a quota client closed on the device counts as suspended, then as completed. */
    @Test
    public void finishedSurveyIsCountedOnTheDevice() throws Exception {
        QuotaDatabaseHelper dbh = quotaClient(new String(Files.readAllBytes(QUOTAS), StandardCharsets.UTF_8));
        String profileId = ProfileManager.getInstance().getActiveProfiles().get(0).getId();
        // The same survey is finished twice, first without submitting and then with it; the counts
        // show that the second finish moves it from suspended to completed instead of adding to
        // both.
        for (boolean completed : new boolean[] {false, true}) {
            MobiAudit main = Robolectric.buildActivity(MobiAudit.class).setup().get();
            // openSurvey only requests SurveyActivity, so the test builds it from the recorded
            // intent and finishes it through the page's MobiAudit bridge.
            main.openSurvey(InboxStore.getInstance().getInbox(profileId).getSurveyById("s1"), false, null);
            Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
            SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
            MobiAuditJSStuff page = (MobiAuditJSStuff) shadowOf((WebView) survey.findViewById(R.id.webView1))
                    .getJavascriptInterface("MobiAudit");
            page.setShouldSubmitOnCompleted(completed);
            page.finish();
            // Idled so that work the finish posts to the main looper is done before the query.
            shadowOf(Looper.getMainLooper()).idle();
            try (Cursor c = dbh.queryCompletionTargetsByLocation(7, 501L, null)) {
                c.moveToFirst();
                assertEquals(completed ? 1 : 0, c.getInt(c.getColumnIndex("countInMobi")));
                assertEquals(completed ? 0 : 1, c.getInt(c.getColumnIndex("countInMobiSuspended")));
            }
        }
    }

    /**
     * A higher-level client's report sums the server progress of every location in the group, and
     * the device's completions at this location.
     */
    @Test
    public void higherLevelClientSumsItsLocationGroup() throws Exception {
        JsonObject quotas = JsonParser.parseString(new String(Files.readAllBytes(QUOTAS), StandardCharsets.UTF_8)).getAsJsonObject();
        // Marking the first structure hlq makes client 7 a higher-level client, and location 502
        // gets cell 11 targets and a server count of 2.
        quotas.getAsJsonArray("structures").get(0).getAsJsonObject().addProperty("hlq", true);
        quotas.getAsJsonArray("targets").add(JsonParser.parseString("{locationId:502,cellId:11,familyId:3,targetMin:2,targetMax:5}"));
        quotas.getAsJsonArray("progress").add(JsonParser.parseString("{locationId:502,cellId:11,familyId:3,count:2,origCount:2}"));
        QuotaDatabaseHelper dbh = quotaClient(quotas.toString());
        // Device matches are added at both 501 and 502.
        dbh.insertMatchNotSynced("s1", "501", 11L, "3", true);
        dbh.insertMatchNotSynced("s2", "502", 11L, "3", true);

        Profile profile = ProfileManager.getInstance().getActiveProfiles().get(0);
        QuotasJSStuff page = new QuotasJSStuff(Robolectric.buildActivity(Activity.class).get(), profile, null);
        // CountCompleted 3 is the server's 1 at location 501 plus 2 at 502, while CountInMobi 1
        // counts only the match at 501.
        JsonArray cells = JsonParser.parseString(page.getQuotaProgress("7", "501", "3")).getAsJsonArray();
        JsonObject open = cells.get(0).getAsJsonObject();
        assertEquals(11, open.get("QuotaStructureCellID").getAsInt());
        assertEquals(3, open.get("CountCompleted").getAsInt());
        assertEquals(1, open.get("CountInMobi").getAsInt());

        // The cells take the group's highest count, and the device's matches at this location once.
        for (Cursor c : new Cursor[] {dbh.queryCellProgress(501, 7, 3, null, null),
                dbh.queryCellsWithFallback(7, 501, 3, true)}) {
            // try (c) closes each cursor after its check; queryCellProgress takes the location
            // before the client, and queryCellsWithFallback takes the client before the location.
            try (c) {
                // Rows are stepped through until the one named Store open; Count 2 is the group's
                // highest server count, the 2 at location 502, and CountMobile 1 is the match at
                // 501 alone.
                do {
                    c.moveToNext();
                } while (!"Store open".equals(c.getString(c.getColumnIndex("qcName"))));
                assertEquals(2, c.getInt(c.getColumnIndex("Count")));
                assertEquals(1, c.getInt(c.getColumnIndex("CountMobile")));
            }
        }
    }

    /**
     * A database older than version 7 is rebuilt with the current tables; a version 7 one gets the
     * group tables and the later columns.
     */
    @Test
    public void oldDatabasesAreUpgraded() {
        Context context = RuntimeEnvironment.getApplication();
        // Builds plain SQLite databases at versions 5 and 7 holding a few old tables, named
        // old5_quotas and old7_quotas to match the prefix later handed to QuotaDatabaseHelper.
        for (int version : new int[] {5, 7}) {
            File file = context.getDatabasePath("old" + version + "_quotas");
            file.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL("CREATE TABLE QuotaSettings (version VARCHAR(80))");
            old.execSQL("INSERT INTO QuotaSettings VALUES ('v0')");
            old.execSQL("CREATE TABLE ProtoSurveyFamilies (ProtoSurveyFamilyID BIGINT NOT NULL, ProtoSurveyFamilyName VARCHAR(128) NOT NULL, PRIMARY KEY (ProtoSurveyFamilyID))");
            old.execSQL("CREATE TABLE QuotaProgress (MystLocationID BIGINT NOT NULL, QuotaStructureCellID BIGINT NOT NULL, ProtoSurveyFamilyID BIGINT NOT NULL, Count INT NOT NULL, PRIMARY KEY (MystLocationID, QuotaStructureCellID, ProtoSurveyFamilyID))");
            // The stored user version decides which upgrade path runs when the helper opens the
            // file.
            old.setVersion(version);
            old.close();

            QuotaDatabaseHelper dbh = new QuotaDatabaseHelper(context, "old" + version + "_", "secret");
            QuotaFamilie family = new QuotaFamilie();
            family.clientId = 7;
            family.id = 3;
            family.name = "Retail";
            family.orderIdx = 1L;
            // Inserting a family, a location group and a progress row with origCount works only if
            // the upgrade created the group table and the later columns.
            dbh.insertFamily(family);
            dbh.insertLocationGroup(1, 501);
            QuotaTarget progress = new QuotaTarget();
            progress.origCount = 4L;
            dbh.insertQuotaProgress(progress);
            try (Cursor c = dbh.queryFamilies(7)) {
                assertEquals(1, c.getCount());
            }
            // Below version 7 the rebuild drops the old QuotaSettings row, so there is no version;
            // at version 7 the stored v0 survives.
            if (version < 7) {
                assertNull(dbh.getQuotaVersion());
            } else {
                assertEquals("v0", dbh.getQuotaVersion());
            }
        }
    }
}
