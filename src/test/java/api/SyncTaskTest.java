package api;

import static com.cylara.mobiaudit.InboxFixture.idleUntil;
import static com.cylara.mobiaudit.InboxFixture.profileWithInbox;
import static com.cylara.mobiaudit.InboxFixture.rows;
import static com.cylara.mobiaudit.InboxFixture.snap;
import static com.cylara.mobiaudit.InboxFixture.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.cylara.mobiaudit.survey.SurveyActivityTest.readChunked;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AppRestart;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyFileStore;
import com.cylara.mobiaudit.survey.MobiAuditJSStuff;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import server.StandInServer;
import util.FileStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncTaskTest {

    /**
     * A new temporary folder per test holds the server's data copy, so files that one test
     * rewrites never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    private StandInServer server;
    private String profileId;
    /**
     * Both are set by open and read by closed: the survey screen's intent and the activity built
     * from it.
     */
    private Intent opened;
    private SurveyActivity screen;

    @Before
    public void startServer() throws Exception {
        // Runs the app's restart step before anything else is built, so the profile and inbox
        // below are made on a fresh start.
        AppRestart.run();
        data = tmp.newFolder("server");
        // The stub folder supplies the server's fixed files, such as protos and skips scripts; the
        // writes below replace or add the files these tests depend on.
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        write("accounts.json", "[{\"username\":\"anna\",\"password\":\"secret\"}]");
        // Survey 7001 is generation 3 on proto 100, survey 7002 is generation 2 on proto 101, and
        // both protos are version 1; R1 is one file resource downloaded from resources/stores.csv.
        write("inboxes/anna.json", "{\"GetInboxReponse\":{\"login\":\"anna\"},"
                + "\"suvey\":[" + survey("7001", "100", "Store visit", "3") + "," + survey("7002", "101", "Price check", "2") + "],"
                + "\"protos\":[{\"protoSurveyID\":\"100\",\"protoSurveyVersion\":\"1\"},{\"protoSurveyID\":\"101\",\"protoSurveyVersion\":\"1\"}],"
                + "\"resources\":[{\"guid\":\"R1\",\"nodeTypeGUID\":\"FILE\",\"originalFilename\":\"/Apps/Acme/stores.csv\","
                + "\"downloadPath\":\"resources/stores.csv\",\"lastModified\":\"2026-12-01T00:00:00.000Z\"}]}");
        write("resources/stores.csv", "501,Main Street\n");
        // The logo that every survey entry points to is a real 8x8 PNG, not arbitrary bytes.
        try (FileOutputStream out = new FileOutputStream(new File(data, "resources/logo.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        write("surveys/7001.xml", "<survey><answer id=\"q1\">Yes</answer></survey>");
        write("surveys/7002.xml", "<survey/>");
        // Port 0 lets the server take any free port. The profile's URL is therefore set only after
        // the start, because the base URL contains that port.
        server = StandInServer.start(0, data);
        profileId = profileWithInbox("2580");
        ProfileManager.getInstance().getProfile(profileId).setUrl(server.getBaseUrl());
        ProfileManager.getInstance().saveProfiles();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * One inbox entry. versionid is "v" + id, which the conflict test bumps to force a change.
     * locid is "L" + id, the title row7002 searches for. locationLogo is the path whose cached
     * copy the first test checks.
     */
    private static String survey(String id, String protoId, String name, String generation) {
        return "{\"id\":\"" + id + "\",\"protoId\":\"" + protoId + "\",\"versionid\":\"v" + id + "\",\"generationVersion\":\"" + generation + "\",\"name\":\"" + name
                + "\",\"clientID\":\"7\",\"clientName\":\"Acme\",\"locid\":\"L" + id + "\",\"location\":\"Store " + id
                + "\",\"locationLogo\":\"/resources/logo.png\",\"scriptKey\":\"K1\",\"scriptTitle\":\"" + name + "\"}";
    }

    private void write(String path, String text) throws Exception {
        FileUtils.write(new File(data, path), text, StandardCharsets.UTF_8);
    }

    /** Syncs as the menu does and waits until the sync panel is gone again. */
    private MobiAudit sync() throws Exception {
        // setup() creates, starts and resumes the main screen before the menu is clicked.
        return sync(Robolectric.buildActivity(MobiAudit.class).setup().get());
    }

    private static MobiAudit sync(MobiAudit activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_sync);
        // The sync runs off the main thread, and the panel going back to GONE marks its end. The
        // extra idle then runs whatever the sync posted to the main looper on its way out.
        idleUntil(() -> activity.findViewById(R.id.syncPanel).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the survey as the inbox does and returns the page's bridge. */
    private MobiAuditJSStuff open(MobiAudit activity, String surveyId) {
        // openSurvey starts the survey screen for a result; that recorded intent is then used to
        // build the screen, as the system would.
        activity.openSurvey(InboxStore.getInstance().getInbox(profileId).getSurveyById(surveyId), false, null);
        opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(SurveyActivity.class, opened).setup().get();
        // The bridge is the object the survey screen registered on its WebView under the name
        // "MobiAudit"; tests call it directly instead of through page script.
        return (MobiAuditJSStuff) shadowOf((WebView) screen.findViewById(R.id.webView1)).getJavascriptInterface("MobiAudit");
    }

    /** Answers the survey on the device as the page does, and finishes it. */
    private void answer(MobiAudit activity, String surveyId, String xml) {
        MobiAuditJSStuff page = open(activity, surveyId);
        // overwriteViewState replaces the stored answers, and finish ends the survey screen with
        // its result.
        page.overwriteViewState(xml);
        page.finish();
        closed(activity);
    }

    /** Answers a generation-2 survey as its page does: the answers saved as the survey XML, then finished. */
    private void answerXml(MobiAudit activity, String surveyId, String xml) {
        MobiAuditJSStuff page = open(activity, surveyId);
        // Generation-2 pages save through setSurveyXML instead of overwriteViewState.
        page.setSurveyXML(xml);
        page.finish();
        closed(activity);
    }

    /** The survey screen's result goes back to the main screen, which then lets the sync at it. */
    private void closed(MobiAudit activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper runs the survey screen's finishing work first; then its result code and
        // data reach the main screen as onActivityResult would deliver them.
        shadowOf(activity).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Survey 7001 saved with a video as the camera leaves it, then synced up; returns its bytes. */
    private byte[] postWithAttachment(MobiAudit activity, int size) throws Exception {
        byte[] bytes = new byte[size];
        // A fixed seed makes the content the same on every run; the returned array is what the
        // server's stored copy is compared against.
        new Random(7).nextBytes(bytes);
        String path = profileId + "/7001/clip.mp4";
        // The file goes where FileStore places an internal file for this path, with its folders
        // created.
        Files.write(FileStore.prepareFile(true, path).toPath(), bytes);
        HashMap<String, AttachmentImage> attachments = new HashMap<>();
        // Gson reads this single-quoted text with bare keys leniently. The record ties the file to
        // question q1 as a video stored in the app's own storage.
        attachments.put("a1", new Gson().fromJson("{id:'a1',qid:'q1',filename:'" + path
                + "',originalName:'clip.mp4',type:'video',internalFile:true}", AttachmentImage.class));
        // The attachment is stored before the survey is answered, so the answer and the sync after
        // it find it under survey 7001.
        AttachmentStore.getInstance().saveAttachments(profileId, "7001", attachments);
        answer(activity, "7001", "<survey><answer id=\"q1\">Yes</answer></survey>");
        sync(activity);
        return bytes;
    }

    private List<Map<String, Object>> serverAttachments() throws Exception {
        // The anonymous TypeToken subclass keeps the list's generic element type for Gson at run
        // time.
        return new Gson().fromJson(serverCopy("attachments.json"), new TypeToken<List<Map<String, Object>>>() {}.getType());
    }

    private String serverCopy(String path) throws Exception {
        return FileUtils.readFileToString(new File(data, path), StandardCharsets.UTF_8);
    }

    /** Survey 7002's row on its instances screen, reached from the inbox as the user does. */
    private static View row7002(MobiAudit activity) throws Exception {
        // Taps the first row of one list, finds the row titled L7002 (survey 7002's locid) in the
        // next list and taps it, then taps the first row again. It returns the first row of the
        // instances list that follows.
        tap(rows(activity, 1), 0);
        ListView points = rows(activity, 2);
        int point = 0;
        // Searches row by row from the top; if no row shows L7002, the adapter is asked for a row
        // past its end and the test fails there.
        while (!"L7002".equals(((TextView) points.getAdapter().getView(point, null, points).findViewById(R.id.projectTitle)).getText().toString())) {
            point++;
        }
        tap(points, point);
        tap(rows(activity, 1), 0);
        ListView instances = rows(activity, 1);
        // The row view is built fresh from the adapter, so its buttons act on that row's survey.
        return instances.getAdapter().getView(0, null, instances);
    }

    @Test
    public void firstSyncBringsTheInbox() throws Exception {
        MobiAudit activity = sync();
        // No error dialog fragment after the sync means the login and the downloads went through.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("message_error"));
        Inbox inbox = InboxStore.getInstance().getInbox(profileId);
        assertEquals(2, inbox.getSurveys().size());
        assertEquals(View.VISIBLE, rows(activity, 1).getVisibility());
        // The logo is cached in the app's files folder under a name hashed from its full URL,
        // which is the base URL plus locationLogo.
        assertTrue(new File(activity.getFilesDir(), SurveyFileStore.hashUrl(server.getBaseUrl() + "/resources/logo.png")).isFile());
        snap(activity.getWindow().getDecorView(), "sync-inbox");

        // The survey screen reads the synced form, answers and resource.
        MobiAuditJSStuff page = open(activity, "7001");
        // readChunked pulls getProtoXML through the bridge piece by piece; the joined text must
        // equal proto 100, the form that survey 7001 uses.
        assertEquals(serverCopy("protos/100.xml"), readChunked(page::getProtoXML, page));
        // The view state is the answer XML the server held for 7001 at setup.
        assertEquals("<survey><answer id=\"q1\">Yes</answer></survey>", page.getViewState());
        // CSV rows come back as JSON arrays of string cells, so the line "501,Main Street" gives
        // one row of two cells.
        assertEquals("[[\"501\",\"Main Street\"]]", page.readCSVResource("R1", ""));
    }

    @Test
    public void syncWithNoSurveyOpenTakesTheServersChangedSkipsScript() throws Exception {
        // The skips script's local copies live in the storage folder under this base name, with
        // _manifest.js and .js endings.
        String local = BaseApplication.getStoragePath() + "SkipsAndTriggers2Execute";
        String manifest = serverCopy("skips/SkipsAndTriggers2Execute_manifest.js").trim();
        // The manifest differs before the sync, so its equality afterwards shows that the sync
        // wrote it.
        assertFalse(manifest.equals(util.FileUtils.readFile(local + "_manifest.js")));
        sync();
        assertEquals(manifest, util.FileUtils.readFile(local + "_manifest.js"));
        assertEquals(serverCopy("skips/SkipsAndTriggers2Execute.js"), util.FileUtils.readFile(local + ".js"));
    }

    @Test
    public void changedSurveyIsPosted() throws Exception {
        MobiAudit activity = sync();
        String changed = "<survey><answer id=\"q1\">No</answer><answer id=\"q2\">4</answer></survey>";
        answer(activity, "7001", changed);
        // Answering marks the survey saved locally; the sync below must post it and clear the
        // flag.
        assertTrue(InboxStore.getInstance().getInbox(profileId).getSurveyById("7001").getSaved());

        sync(activity);
        assertEquals(changed, serverCopy("surveys/7001.xml"));
        Survey posted = InboxStore.getInstance().getInbox(profileId).getSurveyById("7001");
        assertFalse(posted.getSaved());
        assertEquals("complete", posted.getStat());
        // Survey 7002 was not answered, so its server copy stays as setup wrote it.
        assertEquals("<survey/>", serverCopy("surveys/7002.xml"));

        // The escaped ampersand checks that the answer XML reaches the server unchanged.
        String answers = "<survey><answer id=\"q1\">Fair &amp; clean</answer></survey>";
        answerXml(activity, "7002", answers);
        sync(activity);
        assertEquals(answers, serverCopy("surveys/7002.xml"));
    }

    /** A survey started from a template is created on the server at the next sync, with its answers; an earlier instance's screen-out is sent once. */
    @Test
    public void surveyFromATemplateIsCreatedOnTheServer() throws Exception {
        // 7002 is marked as a template on the server before the first sync.
        write("inboxes/anna.json", serverCopy("inboxes/anna.json").replace("\"id\":\"7002\",", "\"id\":\"7002\",\"template\":true,"));
        MobiAudit activity = sync();
        // A screen-out from one opening of the template, then answers from the next opening; both
        // are sent by the single sync below.
        open(activity, "7002").screenOut();
        closed(activity);
        String answers = "<survey><answer id=\"q1\">Yes</answer></survey>";
        answerXml(activity, "7002", answers);

        sync(activity);
        // split with -1 keeps a trailing empty piece, so a log ending in SCREENOUT still counts:
        // "xSCREENOUT" gives two pieces, one occurrence. Without -1 it would give one piece and a
        // count of zero.
        assertEquals(1, serverCopy("history.log").split("SCREENOUT", -1).length - 1);
        Map<String, Object> inbox = new Gson().fromJson(serverCopy("inboxes/anna.json"), new TypeToken<Map<String, Object>>() {}.getType());
        String created = null;
        for (Object survey : (List<?>) inbox.get("suvey")) {
            // The server records the survey it created with the template's id in templeteSurveyId;
            // that new survey's own id is then checked on the server and in the local inbox.
            if ("7002".equals(((Map<?, ?>) survey).get("templeteSurveyId"))) {
                created = (String) ((Map<?, ?>) survey).get("id");
            }
        }
        assertNotNull(created);
        assertEquals(answers, serverCopy("surveys/" + created + ".xml"));
        assertNotNull(InboxStore.getInstance().getInbox(profileId).getSurveyByServerId(created));
    }

    @Test
    public void conflictAnsweredServerTakesTheServerCopy() throws Exception {
        MobiAudit activity = sync();
        answer(activity, "7002", "<survey><answer id=\"q1\">No</answer></survey>");
        String theirs = "<survey><answer id=\"q1\">Closed</answer></survey>";
        // The server's answers and its versionid both change after the local answer, so the next
        // sync finds the survey changed on both sides.
        write("surveys/7002.xml", theirs);
        write("inboxes/anna.json", serverCopy("inboxes/anna.json").replace("\"v7002\"", "\"v7002-2\""));

        shadowOf(activity).clickMenuItem(R.id.menu_sync);
        // The sync stops at a dialog instead of finishing, so the wait is for that dialog to show.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        snap(dialog.getWindow().getDecorView(), "sync-conflict");
        // The negative button is the choice this test expects to keep the server's copy;
        // afterwards the local view state and the server file both hold it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> activity.findViewById(R.id.syncPanel).getVisibility() == View.GONE);

        assertEquals(theirs, open(activity, "7002").getViewState());
        assertEquals(theirs, serverCopy("surveys/7002.xml"));
    }

    @Test
    public void wrongPasswordLocksTheProfile() throws Exception {
        // Only the local profile's password changes, so the server refuses the login.
        ProfileManager.getInstance().getProfile(profileId).setPassword("wrong");
        MobiAudit activity = sync();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("message_error"));
        assertTrue(ProfileManager.getInstance().getProfile(profileId).isLocked());
        Intent lock = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LockScreen.class.getName(), lock.getComponent().getClassName());
        // Nothing from the server is kept for the locked profile.
        assertTrue(InboxStore.getInstance().getInbox(profileId).getSurveys().isEmpty());
    }

    /** Over 2 MB goes up in two chunks, the last one short; the local copy takes the server's id. */
    @Test
    public void attachmentIsUploadedInChunks() throws Exception {
        // 2 * 1024 * 1024 + 1000 = 2,098,152 bytes of seeded content.
        byte[] bytes = postWithAttachment(sync(), 2 * 1024 * 1024 + 1000);
        List<Map<String, Object>> held = serverAttachments();
        assertEquals(1, held.size());
        // The server names the stored file after the id it gave the attachment, and the local
        // record is then found under that same id.
        String id = (String) held.get(0).get("attachmentID");
        assertArrayEquals(bytes, Files.readAllBytes(new File(data, "attachments/" + id + ".bin").toPath()));
        AttachmentImage local = AttachmentStore.getInstance().getAttachments(profileId, "7001").get(id);
        assertTrue(local.isSynced());
    }

    /** A discarded survey's attachments are deleted on the server and its discard is sent once. */
    @Test
    public void discardDeletesAttachmentsAndIsSentOnce() throws Exception {
        MobiAudit activity = sync();
        postWithAttachment(activity, 100);
        assertEquals(1, serverAttachments().size());
        MobiAuditJSStuff page = open(activity, "7001");
        page.discard();
        closed(activity);

        // The first sync sends the discard and the attachment deletes; the second must send
        // nothing more, which the count of one below checks.
        sync(activity);
        sync(activity);
        assertTrue(serverAttachments().isEmpty());
        assertTrue(AttachmentStore.getInstance().getAttachments(profileId, "7001").isEmpty());
        List<String> events = new ArrayList<>();
        // Each DISCARD request the server received leaves one line in history.log.
        for (String line : serverCopy("history.log").split("\n")) {
            if (line.contains("MOBIAUDIT.DISCARD")) {
                events.add(line);
            }
        }
        assertEquals(1, events.size());
        assertTrue(events.get(0).contains("\"SurveyInstanceID\":\"7001\""));
    }

    /** Accept on an offered survey's row tells the server, and the sync it starts brings the answer. */
    @Test
    public void acceptedOfferIsNoLongerOffered() throws Exception {
        // 7002 is offered with acceptance required before the first sync, so its row shows the
        // Accept button.
        write("inboxes/anna.json", serverCopy("inboxes/anna.json").replace("\"id\":\"7002\",", "\"id\":\"7002\",\"acceptanceRequired\":true,"));
        MobiAudit activity = sync();
        View accept = row7002(activity).findViewById(R.id.surveyAccept);
        assertEquals(View.VISIBLE, accept.getVisibility());
        snap(activity.getWindow().getDecorView(), "sync-offer");
        accept.performClick();

        // Both conditions must hold: the local flag cleared by the accept, and the sync that the
        // accept started finished.
        idleUntil(() -> !InboxStore.getInstance().getInbox(profileId).getSurveyById("7002").isAcceptanceRequired()
                && activity.findViewById(R.id.syncPanel).getVisibility() == View.GONE);
        assertFalse(serverCopy("inboxes/anna.json").contains("\"acceptanceRequired\":true"));
    }

    /** Submit on a row the server holds complete sends the survey; the sync it starts takes it out of the inbox. */
    @Test
    public void completedSurveyIsSubmittedFromItsRow() throws Exception {
        // The server holds 7002 as complete, which makes its row show Submit.
        write("inboxes/anna.json", serverCopy("inboxes/anna.json").replace("\"id\":\"7002\",", "\"id\":\"7002\",\"stat\":\"complete\","));
        MobiAudit activity = sync();
        View submit = row7002(activity).findViewById(R.id.surveySubmit);
        assertEquals(View.VISIBLE, submit.getVisibility());
        submit.performClick();

        // The survey leaves the local inbox only after the sync that the submit started; the
        // server's inbox then marks it submitted.
        idleUntil(() -> InboxStore.getInstance().getInbox(profileId).getSurveyById("7002") == null
                && activity.findViewById(R.id.syncPanel).getVisibility() == View.GONE);
        assertTrue(serverCopy("inboxes/anna.json").contains("\"submitted\":true"));
    }
}
