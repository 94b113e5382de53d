/*
 * Opens each page of ApplyActivity with the intent extras its callers send, against a
 * StandInServer serving a temporary copy of stubs/server/data. Each test checks the URL the
 * WebView loaded, what the server returns for that URL, and how the JavaScript bridges end the
 * screen. Every test uses the profile created and made active in setup. The open helper builds the
 * intent, runs the activity and waits for a loaded URL, and assertResult reads the result the
 * activity set when it finished.
 */
package com.cylara.mobiaudit.opportunities;

import static com.cylara.mobiaudit.InboxFixture.call;
import static com.cylara.mobiaudit.InboxFixture.idleUntil;
import static com.cylara.mobiaudit.InboxFixture.snap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AppRestart;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.sql.RawDataSetColumn;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import database.DataSession;
import server.StandInServer;

/** The pages of ApplyActivity, opened with the extras their callers send, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApplyActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInServer server;
    private Profile profile;

    @Before
    public void standInAndProfile() throws Exception {
        AppRestart.run();
        // The server works on a copy in a JUnit temporary folder, which is removed after each
        // test.
        File data = tmp.newFolder("server");
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        server = StandInServer.start(0, data);
        // The profile points at the server's base URL, so the page URLs the activity builds start
        // with it.
        String id = ProfileManager.getInstance().createProfile("demo", "demo", server.getBaseUrl());
        ProfileManager.getInstance().setActiveProfile(id);
        profile = ProfileManager.getInstance().getProfile(id);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** pageType null: apply for an opportunity; "": a special page without a type (the back-check). */
    private ApplyActivity open(String pageType, String... extras) throws Exception {
        // Every page needs the profile id; a null pageType leaves out both special-page extras, a
        // non-empty one sets both, and "" sets only the flag.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplyActivity.class);
        intent.putExtra("EXTRAKEY_PROFILE_ID", profile.getId());
        if (pageType != null) {
            intent.putExtra("EXTRA_KET_SPECIAL_PAGE", true);
            if (!pageType.isEmpty()) {
                intent.putExtra("EXTRA_KET_SPECIAL_PAGE_TYPE", pageType);
            }
        }
        // The remaining arguments are read as key, value pairs, so an odd count fails at extras[i
        // + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ApplyActivity activity = Robolectric.buildActivity(ApplyActivity.class, intent).setup().get();
        // Waits for a loaded URL because the page can be loaded after setup returns, once the
        // identity alias is available.
        idleUntil(() -> web(activity).getLastLoadedUrl() != null);
        return activity;
    }

    private static ShadowWebView web(ApplyActivity activity) {
        return shadowOf(activity.webView);
    }

    /** The page as the WebView would get it, with the cookies the WebView holds for it. */
    private static String fetch(String url) throws Exception {
        // Cookies are added only when CookieManager holds some for the URL; otherwise the request
        // goes without a Cookie header.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            c.setRequestProperty("Cookie", cookies);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void assertResult(ApplyActivity activity, Boolean success) {
        ShadowActivity shadow = shadowOf(activity);
        // The activity must have finished with RESULT_OK; a null success means it set no result
        // intent at all.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        if (success == null) {
            assertNull(shadow.getResultIntent());
        } else {
            // The default passed is the opposite of the expected value, so a missing
            // EXTRAKEY_SUCCESS extra fails the check instead of passing by default.
            assertEquals(success, shadow.getResultIntent().getBooleanExtra("EXTRAKEY_SUCCESS", !success));
        }
    }

    /** Applying: the opportunity page is opened with the identity alias; the page reports success. */
    @Test
    public void applyForOpportunityOpensItsPageAndReportsBack() throws Exception {
        ApplyActivity activity = open(null, "EXTRAKEY_INSTANCE_ID", "6001");
        String url = web(activity).getLastLoadedUrl();
        // The URL must carry the instance id from the extra and the identity alias, in exactly
        // this order.
        assertEquals(server.getBaseUrl() + "/mobiaudit/Proxy.asp?proxyCommand=applyforopp&InstanceID=6001&IdentityAlias=demo-alias-7f3a", url);
        assertTrue(fetch(url).contains("Price check, Mall Store"));

        // Calls the page's MobiAuditApply bridge the way the page script would, reporting success.
        call(web(activity).getJavascriptInterface("MobiAuditApply"), "applyFinished", true);
        assertResult(activity, true);
    }

    /** Without the server the alias can't be had: the screen closes without loading a page. */
    @Test
    public void applyWithoutServerCloses() throws Exception {
        // The server is stopped before the activity starts, so the alias cannot be fetched.
        server.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplyActivity.class)
                .putExtra("EXTRAKEY_PROFILE_ID", profile.getId()).putExtra("EXTRAKEY_INSTANCE_ID", "6001");
        ApplyActivity activity = Robolectric.buildActivity(ApplyActivity.class, intent).setup().get();
        // The wait is for the finish rather than for a URL, and the null last URL shows that no
        // page was ever loaded.
        idleUntil(activity::isFinishing);
        assertNull(web(activity).getLastLoadedUrl());
    }

    /** Back-check: the page asks the BackCheck bridge for the device's location, then closes. */
    @Test
    public void backCheckOpensTheDocumentForTheLocation() throws Exception {
        ApplyActivity activity = open("", "EXTRA_KET_CLIENT_ID", "7", "EXTRA_KET_LOCATION_ID", "503");
        String url = web(activity).getLastLoadedUrl();
        assertEquals(server.getBaseUrl() + "/document.asp?id=12380&MystClientID=7&MystLocationStoreID=503&IdentityAlias=demo-alias-7f3a", url);
        assertTrue(fetch(url).contains("Client 7, location 503"));

        Object bridge = web(activity).getJavascriptInterface("BackCheck");
        // getLocation is expected to return null here, and close must end the screen with
        // RESULT_OK and no result intent.
        assertNull(call(bridge, "getLocation"));
        call(bridge, "close");
        assertResult(activity, null);
    }

    /** Quota structure (server page while the inbox has no quota support) and self-assignment. */
    @Test
    public void quotaStructureAndSelfAssignOpenTheirDocuments() throws Exception {
        // QUOTA_REPORT_1 opens the server's quota structure document because this inbox has no
        // quota support; the location extra becomes objID with objType L.
        ApplyActivity quotas = open("QUOTA_REPORT_1", "EXTRA_KET_CLIENT_ID", "7", "EXTRA_KET_LOCATION_ID", "501");
        String url = web(quotas).getLastLoadedUrl();
        assertEquals(server.getBaseUrl() + "/document.asp?alias=quota.structure.edit&clientid=7&objType=L&objID=501&IdentityAlias=demo-alias-7f3a", url);
        assertTrue(fetch(url).contains("<th>Cell</th>"));

        ApplyActivity assign = open("SELF_ASSIGN", "EXTRA_KET_CLIENT_ID", "7", "EXTRA_KET_LOCATION_ID", "503");
        url = web(assign).getLastLoadedUrl();
        // The self-assign URL uses its own parameter names, clientId, storeId and identityAlias,
        // unlike the other documents.
        assertEquals(server.getBaseUrl() + "/document.asp?alias=ifield.clt.self.assign&clientId=7&storeId=503&identityAlias=demo-alias-7f3a", url);
        assertTrue(fetch(url).contains("Assign to me"));
        // applyFinished(false) must come back as EXTRAKEY_SUCCESS false, still with RESULT_OK.
        call(web(assign).getJavascriptInterface("MobiAuditApply"), "applyFinished", false);
        assertResult(assign, false);
    }

    /** ECS summary report: the local page reads the survey and queries the Address DB data set. */
    @Test
    public void ecsSummaryReportAnswersItsQueriesFromTheDataSession() throws Exception {
        // The survey and the Address DB resource go into the profile's inbox in memory, and the
        // bridge answers the report's client details and data set lookup from there.
        InboxStore.getInstance().getInbox(profile.getId()).getSurveys().add(new Gson().fromJson(
                "{id:'5001',clientID:'7',clientName:'Acme Retail',locid:'501',locationName:'Main Street Store',location:'1 Main St',familyID:'3',familyName:'Retail'}",
                Survey.class));
        Resource resource = new Gson().fromJson(
                "{guid:'ds-7',clientID:'7',dataSetName:'Address DB'}", Resource.class);
        InboxStore.getInstance().getInbox(profile.getId()).getResources().add(resource);
        ArrayList<RawDataSetColumn> columns = new ArrayList<>(Arrays.asList(new RawDataSetColumn(1, "StoreID", "int"),
                new RawDataSetColumn(2, "Name", "nvarchar")));
        // The data set is stored as a table named after the resource guid, with one row for store
        // 501, so a select on ds-7 has something to return.
        DataSession session = new DataSession(RuntimeEnvironment.getApplication(), profile.getId());
        SQLiteDatabase db = session.openDatabase();
        DataSession.createTableWithColumns(db, "ds-7", columns);
        DataSession.insertRow(db, "ds-7", columns, new JSONArray("[501, \"Main Street Store\"]"));
        session.close();

        ApplyActivity activity = open("ECS_SUMMARY_REPORT", "EXTRA_KET_CLIENT_ID", "7", "EXTRA_KET_LOCATION_ID", "501",
                "EXTRA_KET_FAMILY_ID", "3", "EXTRA_KET_FIRST_INSTANCE", "5001");
        // The ECS report is a local asset page; client, location and family go into its URL, but
        // the first-instance extra does not.
        assertEquals("file:///android_asset/wwwEcsSummayReport/index.html?clientid=7&objType=L&objID=501&fid=3",
                web(activity).getLastLoadedUrl());
        Object bridge = web(activity).getJavascriptInterface("MobiAudit");
        JsonObject details = JsonParser.parseString((String) call(bridge, "getEcsSummaryReportDetails", "7", "501", "3")).getAsJsonObject();
        assertEquals("Acme Retail", details.get("clientName").getAsString());
        // Returns the guid of the Address DB resource added above for client 7.
        assertEquals("ds-7", call(bridge, "findAdressDBDataset", "7"));

        // rawDatasetSelect answers later, by evaluating OSM.executeCallback on the WebView with
        // the same callback id, 1, which is why the test waits for evaluated JavaScript.
        call(bridge, "rawDatasetSelect", 1, "ds-7", null, null);
        idleUntil(() -> web(activity).getLastEvaluatedJavascript() != null);
        String answer = web(activity).getLastEvaluatedJavascript();
        assertTrue(answer, answer.startsWith("OSM.executeCallback(1, true, ") && answer.contains("Main Street Store"));
    }

    /** Change password: the server's form with the sign-in headers; the page closes the screen. */
    @Test
    public void changePasswordOpensTheFormAndClosesWhenDone() throws Exception {
        // The credentials and server URL travel as extras, and the URL loaded is just
        // loginProcess.asp.
        ApplyActivity activity = open("CHANGE_PASSWORD", "EXTRA_USERNAME", "demo", "EXTRA_PASSWORD", "demo",
                "EXTRA_URL", server.getBaseUrl());
        String url = web(activity).getLastLoadedUrl();
        assertEquals(server.getBaseUrl() + "/loginProcess.asp", url);
        assertTrue(fetch(url).contains("name=\"newpassword\""));

        // closeChangePassword ends the screen with RESULT_OK and no result intent.
        call(web(activity).getJavascriptInterface("MobiAudit"), "closeChangePassword");
        assertResult(activity, null);
    }

    /** Pay claims: the server's session cookies go into the WebView before the page loads. */
    @Test
    public void payClaimsLoadsWithTheServerSession() throws Exception {
        ApplyActivity activity = open("PAY_CLAIMS");
        String url = web(activity).getLastLoadedUrl();
        assertEquals(server.getBaseUrl() + "/document.asp?alias=pay.claim.bulk.requests", url);
        // The SMSESSION cookie must already be in CookieManager for the URL once it has loaded,
        // which is also what lets fetch below get the signed-in page.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("SMSESSION="));
        String page = fetch(url);
        assertTrue(page, page.contains("Request payment"));
        snap(activity.getWindow().getDecorView(), "pay-claims");
    }
}
