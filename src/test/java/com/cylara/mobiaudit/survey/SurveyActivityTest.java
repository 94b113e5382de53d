/*
 * Tests that drive SurveyActivity the way its survey web page does, by calling the
 * MobiAuditJSStuff object that the activity registers on its WebView under the name "MobiAudit".
 * Each test first stores a survey in a profile's inbox, together with its form file and answer
 * file. It then opens the survey through MobiAudit.openSurvey, so the activity gets the same
 * intent the inbox would send, and checks what the page's calls return and what they leave on
 * disk. AppRestart.run is called before every test and again partway through some tests, and the
 * checks after it see only what was saved. Documents are read in chunks with readChunked, the same
 * way the page reads them.
 */
package com.cylara.mobiaudit.survey;

import static com.cylara.mobiaudit.InboxFixture.idleUntil;
import static com.cylara.mobiaudit.InboxFixture.profileWithInbox;
import static com.cylara.mobiaudit.InboxFixture.survey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.audio.AudioHandler;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Proto;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AppRestart;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.SurveyFileStore;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import storage.ProfileFileCleaner;
import storage.EncryptedStreams;
import util.FileStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurveyActivityTest {

    /**
     * A form with one question. pageReadsTheFormAndTheSurvey and plainInstallReadsPlainFiles
     * expect the page to read back exactly these characters.
     */
    private static final String FORM = "<form><question id=\"q1\" text=\"Shelf clean?\"/></form>";
    /**
     * The answer document that storeSurvey writes for every survey. Tests that change the answers
     * compare against edited copies of this text.
     */
    private static final String ANSWERS = "<survey><answer id=\"q1\">yes</answer></survey>";

    /**
     * Set by storeSurvey. stored() and the file paths built in the tests depend on it, so
     * storeSurvey must run before them.
     */
    private String profileId;
    private SurveyActivity activity;
    /**
     * The object the page calls. open takes it from the WebView, and every test calls its methods
     * as the page's script would.
     */
    private MobiAuditJSStuff page;

    @Before
    public void freshStart() throws Exception {
        // Because the later checks after AppRestart.run see only what was saved, running it here
        // gives every test the same starting state.
        AppRestart.run();
    }

    /** A profile whose inbox holds the survey, with its form and answers in the stores. */
    private Survey storeSurvey(String json, String form) throws Exception {
        // The replace call adds the client, location and script fields in front of every "}" in
        // the JSON. This works because each test's JSON has only one brace, at its end. For
        // example, "{id:'s1',protoId:'p1'}" becomes "{id:'s1',protoId:'p1',clientID:'100',...}".
        profileId = profileWithInbox("2580", survey(json.replace("}", ",clientID:'100',clientName:'Acme',locid:'L1',location:'Berlin',scriptKey:'K1',scriptTitle:'Store check'}")));
        Survey survey = InboxStore.getInstance().getInbox(profileId).getSurveys().get(0);
        // A Proto that carries only the survey's proto id is all that buildProtoPath needs to work
        // out where the form file goes.
        Proto proto = new Gson().fromJson("{protoSurveyID:'" + survey.getProtoId() + "'}", Proto.class);
        File file = FileStore.prepareFile(true, SurveyFileStore.buildProtoPath(survey.getProfile(), proto));
        // The form passes through encrypting, so its bytes are encrypted or plain to match the
        // install's setting. plainInstallReadsPlainFiles relies on this to get a plain form file.
        try (OutputStream out = encrypting(new FileOutputStream(file))) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The answers are written with the app's own store, so they are in whatever format the
        // page's read expects.
        SurveyFileStore.writeSurveyXml(profileId, survey.getId(), ANSWERS);
        return survey;
    }

    private static OutputStream encrypting(OutputStream out) throws Exception {
        // The stream is wrapped for encryption only when the application reports encrypted
        // profiles. Otherwise the same stream comes back unchanged.
        return BaseApplication.getInstance().isProfilesEncrypted() ? EncryptedStreams.encryptStream(out) : out;
    }

    /** Opens the survey as the inbox does, through MobiAudit.openSurvey. */
    private void open(Survey survey, boolean practice) {
        // A MobiAudit activity is set up only so openSurvey can be called on it. The intent it
        // starts is then given to a new SurveyActivity, so the extras are exactly the ones
        // openSurvey puts in.
        MobiAudit main = Robolectric.buildActivity(MobiAudit.class).setup().get();
        main.openSurvey(survey, practice, null);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        activity = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView1);
        // Checks that the WebView loaded SURVEY_PAGE before the page's interface is taken from it.
        assertEquals(SurveyActivity.SURVEY_PAGE, shadowOf(webView).getLastLoadedUrl());
        page = (MobiAuditJSStuff) shadowOf(webView).getJavascriptInterface("MobiAudit");
    }

    /** As the page reads a document: the first read, then one more read per true "has more". */
    public static String readChunked(Supplier<String> read, MobiAuditJSStuff page) {
        // The first read is always made, so a document that fits in one chunk, or an empty one,
        // costs a single call. Each further read is made only while getXMLHasMoreInStream returns
        // true. For example, the 1200*1024-character form against the 512K-character buffer takes
        // three reads.
        StringBuilder text = new StringBuilder(read.get());
        while (page.getXMLHasMoreInStream()) {
            text.append(read.get());
        }
        return text.toString();
    }

    private Survey stored() {
        // Looks the survey up by the id "s1", which every test except the template and practice
        // ones gives its survey.
        return InboxStore.getInstance().getInbox(profileId).getSurveyById("s1");
    }

    @Test
    public void pageReadsTheFormAndTheSurvey() throws Exception {
        open(storeSurvey("{id:'s1',protoId:'p1',name:'Store check'}", FORM), false);
        assertEquals(FORM, readChunked(page::getProtoXML, page));
        assertEquals(ANSWERS, readChunked(page::getSurveyXML, page));
        assertEquals("s1", page.getSurveyId());
        assertEquals("p1", page.getProtoId());
        // The page gets its practice flag as the string "false", not as a boolean.
        assertEquals("false", page.isInPracticeMode());
    }

    @Test
    public void answersAndFinishAreSavedForTheSync() throws Exception {
        open(storeSurvey("{id:'s1',protoId:'p1'}", FORM), false);
        String answers = "<survey><answer id=\"q1\">no</answer></survey>";
        // The new answers go in both as survey XML and as view state. Both are checked after the
        // restart.
        page.setSurveyXML(answers);
        page.overwriteViewState(answers);
        page.setShouldSubmitOnCompleted(true);
        page.finish();
        // Idling the main looper runs whatever finish posted, before the test checks isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // After this restart the survey and its files are read back from disk, so the checks below
        // only pass for state that finish actually saved.
        AppRestart.run();
        Survey survey = stored();
        assertTrue(survey.getSaved());
        assertTrue(survey.isShouldSubmitOnCompleted());
        assertEquals(answers, SurveyFileStore.loadViewState(profileId, "s1", survey.getProfile().isEncrytedFileFormatV2()));
        File xml = new File(activity.getFilesDir(), BaseApplication.getStoragePath() + profileId + "/s1/survey.xml");
        // The answers must not be readable as plain "<survey>" text in survey.xml on this install.
        assertFalse(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).contains("<survey>"));
        // Opening the saved survey again checks that the page reads back the new answers, not the
        // original ones.
        open(survey, false);
        assertEquals(answers, readChunked(page::getSurveyXML, page));
    }

    @Test
    public void photoIsStoredAndListed() throws Exception {
        open(storeSurvey("{id:'s1',protoId:'p1'}", FORM), false);
        // Only the third flag is true here, and the chooser offers the camera. The audio test sets
        // only the first flag and gets the recorder instead.
        page.captureAttachmentWithNameAndSettings("false", "false", "true", "photo", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // The camera app offered in the chooser writes the photo to the file it was given.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes three bytes to the output file itself, where the camera app would write
        // its photo.
        Files.write(new File(output.getPath()).toPath(), new byte[]{1, 2, 3});
        // The result comes back for the chooser with no data intent, so the activity has to use
        // the output file it handed out.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.webView1);
        // The page learns about the new attachment through a JavaScript call made on its WebView.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("RM.Utils._fireAttachmentAddedEvent("));

        // getAttachmentKeysJSON returns an object keyed by attachment id. One capture gives
        // exactly one entry.
        JsonObject listed = JsonParser.parseString(page.getAttachmentKeysJSON()).getAsJsonObject();
        assertEquals(1, listed.size());
        JsonObject photo = listed.entrySet().iterator().next().getValue().getAsJsonObject();
        // The stored name is the name passed to the capture call, "photo", with ".jpg" added.
        assertEquals("photo.jpg", photo.get("originalName").getAsString());
        assertEquals("image", photo.get("type").getAsString());
        assertTrue(stored().isHasAttachments());
        String url = photo.get("urlForSurveyWebView").getAsString();
        // The page loads attachments through a content URI rather than a file path. Reading
        // through the resolver returns the first byte written above, 1.
        assertTrue(url.startsWith("content://com.NEWmobiAudit.localfiles/attachment/"));
        // The descriptor is read, not closed: closing it here needs java.io opened to Robolectric.
        ParcelFileDescriptor served = activity.getContentResolver().openFileDescriptor(Uri.parse(url), "r");
        assertEquals(1, new FileInputStream(served.getFileDescriptor()).read());
    }

    @Test
    public void discardedSurveyLeavesTheInbox() throws Exception {
        Survey template = storeSurvey("{id:'t1',serverID:'t1',protoId:'p1',template:true}", FORM);
        open(template, false);
        // Opening a template gives the page the id of a new instance. That is why the inbox count
        // below is 2.
        String instanceId = page.getSurveyId();
        // A new instance has no survey XML yet: the page reads it as empty.
        assertEquals("", readChunked(page::getSurveyXML, page));
        assertEquals(2, InboxStore.getInstance().getInbox(profileId).getSurveys().size());
        page.discard();
        shadowOf(Looper.getMainLooper()).idle();

        AppRestart.run();
        // After the restart the discarded instance is gone, and only the template is left in the
        // inbox.
        assertNull(InboxStore.getInstance().getInbox(profileId).getSurveyById(instanceId));
        assertEquals(1, InboxStore.getInstance().getInbox(profileId).getSurveys().size());
    }

    /** A form over the 512K-character buffer comes in several chunks; the survey is read after it. */
    @Test
    public void largeFormIsReadInChunks() throws Exception {
        StringBuilder form = new StringBuilder("<form>");
        // Questions are added until the form reaches 1200*1024 characters, which is more than two
        // buffers' worth. The text includes a non-ASCII letter, so the full-equality check would
        // catch any chunk split that corrupted characters.
        for (int i = 0; form.length() < 1200 * 1024; i++) {
            form.append("<question id=\"q").append(i).append("\" text=\"Frische der Waren überprüfen\"/>");
        }
        String large = form.append("</form>").toString();
        open(storeSurvey("{id:'s1',protoId:'p1'}", large), false);
        assertEquals(large, readChunked(page::getProtoXML, page));
        assertEquals(ANSWERS, readChunked(page::getSurveyXML, page));
    }

    /** Practice runs on a copy that discard leaves alone and finish removes; the survey stays unsaved. */
    @Test
    public void practiceRunLeavesNoTrace() throws Exception {
        open(storeSurvey("{id:'s1',protoId:'p1',allowPracticeMode:true}", FORM), true);
        // Practice mode gives the page a copy with its own id. The checks below follow this id,
        // not "s1".
        String copyId = page.getSurveyId();
        assertEquals("true", page.isInPracticeMode());
        page.setSurveyXML("<survey/>");
        page.discard();
        shadowOf(Looper.getMainLooper()).idle();
        // Discard in practice mode leaves the copy in the inbox.
        assertEquals(copyId, InboxStore.getInstance().getInbox(profileId).getSurveyById(copyId).getId());
        page.finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3455, shadowOf(activity).getResultCode());

        AppRestart.run();
        // After finish and a restart, the copy is gone from the inbox, its folder under the
        // profile is removed, and the original is still unsaved.
        assertNull(InboxStore.getInstance().getInbox(profileId).getSurveyById(copyId));
        assertFalse(stored().getSaved());
        assertFalse(new File(activity.getFilesDir(), BaseApplication.getStoragePath() + profileId + "/" + copyId).exists());
    }

    /** An install that keeps its files plain (upgraded from one without encryption) reads them plainly. */
    @Test
    public void plainInstallReadsPlainFiles() throws Exception {
        // The preference is turned off, and the cached field in BaseApplication is cleared by
        // reflection. Together these make the install's encryption setting false before any survey
        // is stored.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREF_ENCRYPTED", false).commit();
        Field flag = BaseApplication.class.getDeclaredField("profilesEncrypted");
        flag.setAccessible(true);
        flag.set(BaseApplication.getInstance(), null);
        open(storeSurvey("{id:'s1',protoId:'p1'}", FORM), false);
        assertEquals(FORM, readChunked(page::getProtoXML, page));
        // With encryption off, the answers the page sets land in survey.xml as plain UTF-8, byte
        // for byte.
        page.setSurveyXML(ANSWERS.replace("yes", "no"));
        File xml = new File(activity.getFilesDir(), BaseApplication.getStoragePath() + profileId + "/s1/survey.xml");
        assertEquals(ANSWERS.replace("yes", "no"), new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8));
    }

    /** The page's captureImage offers the camera, as captureAttachmentWithName does with images allowed. */
    @Test
    public void captureImageOffersTheCamera() throws Exception {
        open(storeSurvey("{id:'s1',protoId:'p1'}", FORM), false);
        // The arguments are the question id, a callback name and a size.
        page.captureImage("q1", "photoTaken", "1024");
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    }

    /** A recording from the app's own recorder is listed, and its metadata is JSON the page can parse. */
    @Test
    public void recordedAudioHasReadableMetadata() throws Exception {
        open(storeSurvey("{id:'s1',protoId:'p1'}", FORM), false);
        // Only the first flag is true, so the chooser offers the app's recorder. That recorder is
        // the offered intent carrying the EXTRA_KEY_USE_INTERNAL extra.
        page.captureAttachmentWithNameAndSettings("true", "false", "false", "voice", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent recorder = null;
        for (Parcelable offered : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            if (((Intent) offered).hasExtra("EXTRA_KEY_USE_INTERNAL")) recorder = (Intent) offered;
        }
        // The recorder activity is started directly from the offered intent. The first click
        // starts recording and the second stops it.
        AudioHandler handler = Robolectric.buildActivity(AudioHandler.class, recorder).setup().get();
        handler.findViewById(R.id.buttonRecord).performClick();
        // The microphone's bytes, which the shadow recorder does not write.
        Files.write(new File(ProfileFileCleaner.getBasePath() + recorder.getStringExtra("EXTRA_KEY_USE_INTERNAL")).toPath(), new byte[]{1, 2, 3});
        handler.findViewById(R.id.buttonRecord).performClick();
        // The recorder's own result intent is delivered as the result for the chooser, as the
        // system would pass it on.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, shadowOf(handler).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        JsonObject listed = JsonParser.parseString(page.getAttachmentKeysJSON()).getAsJsonObject();
        String id = listed.keySet().iterator().next();
        assertEquals("voice.mp4", listed.get(id).getAsJsonObject().get("originalName").getAsString());
        JsonObject meta = JsonParser.parseString(page.getAudioMeta(id)).getAsJsonObject();
        // The size "3" matches the three bytes written. The duration is "00:00" because those
        // bytes hold no playable audio.
        assertEquals("3", meta.get("size").getAsString());
        assertEquals("00:00", meta.get("duration").getAsString());
    }

    /** A CSV resource as the page reads it whole, and loaded into a table that its queries then find. */
    @Test
    public void csvResourceIsReadAndQueried() throws Exception {
        open(storeSurvey("{id:'s1',protoId:'p1'}", FORM), false);
        Resource resource = new Gson().fromJson("{guid:'R1',filename:'stores.csv'}", Resource.class);
        InboxStore.getInstance().getInbox(profileId).addResource(resource);
        // The CSV goes straight into the files directory under the resource's filename, which is
        // where getResourceContent is expected to look.
        Files.write(new File(activity.getFilesDir(), "stores.csv").toPath(), "501,Main Street\n502,Harbour Road\n".getBytes(StandardCharsets.UTF_8));
        WebView webView = activity.findViewById(R.id.webView1);
        // The content comes back asynchronously: 7 is the callback id, and the page receives it
        // through OSM.executeCallback. idleUntil waits for that call to appear.
        page.getResourceContent(7, "R1");
        idleUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith("OSM.executeCallback(7"));
        // The callback gets null as its second argument, followed by the file's text as a
        // JSON-escaped string.
        assertEquals("OSM.executeCallback(7, null, \"501,Main Street\\n502,Harbour Road\\n\");", shadowOf(webView).getLastEvaluatedJavascript());

        // dbLoadCSV loads resource R1 into the table "stores", with columns named by position
        // (ROW0, ROW1). dbExec returns the matching rows as a JSON array of arrays.
        assertEquals("ok", page.dbLoadCSV("R1", "", "stores"));
        assertEquals("[[\"Harbour Road\"]]", page.dbExec("select ROW1 from stores where ROW0 = '502'"));
    }

    /** Properties the page sets on a survey that came with none are kept with it. */
    @Test
    public void customPropertiesAreSetOnASurveyWithoutThem() throws Exception {
        open(storeSurvey("{id:'s1',protoId:'p1'}", FORM), false);
        // The page sends properties as a JSON array of id and value pairs. finish and a restart
        // follow, so the check reads the saved survey.
        page.updateCustomProperties("[{\"propertyID\":\"7\",\"value\":\"blue\"}]");
        page.finish();
        shadowOf(Looper.getMainLooper()).idle();

        AppRestart.run();
        assertEquals("blue", stored().getInstanceCustomProperties().get(0).getValue());
    }
}
