/*
 * Bridges the survey page's JavaScript to the native app: each @JavascriptInterface method is
 * called from page script and reads or changes survey, inbox, attachment, resource and device
 * state through singletons such as InboxStore, AttachmentStore and SurveyFileStore, or through the
 * owning SurveyActivity. Quick lookups return their value directly, while slower work runs in an
 * AsyncTask whose onPostExecute passes the outcome to executeOSMCallback under a callback id.
 * Several flows keep state in fields between calls: the survey or proto XML is streamed in chunks
 * through getSurveyXML or getProtoXML followed by repeated getXMLHasMoreInStream calls; the second
 * WebView is paired by openAncillaryWebViewInstance and ancillaryWebViewCLose; and file-chooser
 * callbacks wait until handleResultFromUpload answers them. manualDestroy drops the activity
 * reference and so must be the last call made on an instance.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.ConfigurableApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.CustomPropertyMapping;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxAPIAttachment;
import com.cylara.mobiaudit.dao.InboxAPICustomProperty;
import com.cylara.mobiaudit.dao.InboxDetails;
import com.cylara.mobiaudit.dao.InboxFile;
import com.cylara.mobiaudit.dao.InstanceCustomProperty;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.OfficeSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SessionLogger;
import com.cylara.mobiaudit.model.SurveyFileStore;
import com.cylara.mobiaudit.quotas.QuotaManager;
import com.cylara.mobiaudit.sql.RawDataSetColumn;
import com.cylara.mobiaudit.video.VideoPlayerActivity;
import com.cylara.mobiaudit.videoRecorder.VideoRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sqlcipher.database.DatabaseObjectNotClosedException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.AppSession;

import audio.AudioPlayer;

import camera.CameraHelper;

import database.CacheDatabase;

import errors.ErrorMessages;

import i18n.Language;
import localization.Localizer;

import intents.IntentHelper;

import js.JsCallbackFormatter;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;

import storage.EncryptedStreams;
import util.DateFormatter;
import util.FileStore;
import util.FileUtils;
import util.GeoUtils;
import util.RequestUtil;

//-------------------------------------------------------------------------------------------------
public class MobiAuditJSStuff {
    //-------------------------------------------------------------------------------------------------
    private static final String TAG = MobiAuditJSStuff.class.getCanonicalName();

    // metric readings
    public final static double METERS_IN_MILE = 1609.34;
    // maximum xml size (should cover most of the surveys)
    private static final int BUFFER_SIZE = 512 * 1024;
    /**
     * Request code passed with the chooser started by pickFileToUpload; handleResultFromUpload
     * ignores its requestCode argument, so whoever calls it decides which activity results reach
     * the pending upload callbacks.
     */
    private static final int FILECHOOSER_RESULTCODE_AW = 4433;


    /**
     * Pending callback for the single-Uri openFileChooser variants; it receives one Uri, or null
     * on cancel, and is cleared after being answered once.
     */
    public ValueCallback<Uri> mUploadCallbackSingle;
    /**
     * Pending callback from onShowFileChooser; when both callbacks are set,
     * handleResultFromUploadUri answers this one and leaves the single-Uri one waiting.
     */
    public ValueCallback<Uri[]> mUploadCallback;

    /**
     * Makes the teardown part of finish() run only once per instance; nothing resets it, so a
     * second finish() only clears the lock timeout and the survey log.
     */
    private boolean finishedCalled;

    public static final String UTF8_BOM = "\uFEFF";

    /**
     * Open reader over the survey or proto XML, shared by getSurveyXML, getProtoXML and
     * getXMLHasMoreInStream; it is null before the first read and again after the stream has been
     * drained.
     */
    private InputStreamReader XMLStream;
    /**
     * Chunk buffer of BUFFER_SIZE chars; getSurveyXML and getProtoXML return its first countRead
     * chars, and getXMLHasMoreInStream refills it in place.
     */
    private char[] buf;
    /**
     * Number of valid chars in buf from the most recent read, which bounds the string built from
     * the buffer.
     */
    private int countRead;

    // here we'll store audio/video player instances
    private AudioPlayer audioPlayer = null;

    /**
     * Pattern handed to every scanBarcode call; it stays null until scanBarcodeSetRegexFilter sets
     * it and then persists for later scans.
     */
    private String mScanBarcodeRegex = null;
    /**
     * Owning activity through which nearly every method reaches the survey, the views and the
     * result handling; manualDestroy sets it to null.
     */
    private SurveyActivity surveyActivity;
    /**
     * Reader bound to the activity and the inbox singleton, used by getResourceContent on a pool
     * thread.
     */
    private final ResourceReader resourceContentReader;

    /**
     * Localizer captured once at construction and used by getStringFromRes and getStringInLang.
     */
    private Localizer strings;
    // flag indicating the database table structure is already created
    boolean dbTableCreated = false;

    // how much data are we reading
    private int reads = 0;
    DecimalFormat df = new DecimalFormat("#.##");
    /**
     * Default preferences of the activity, read for the survey display mode and the swipe
     * navigation choice.
     */
    SharedPreferences sharedPreferences;

    /**
     * Set in openAncillaryWebViewInstance before the UI work is posted and cleared in
     * ancillaryWebViewCLose, so only one second WebView is open at a time.
     */
    private boolean ancillaryWebViewOpened = false;

    /**
     * Sets up the audio player, the preference and localisation handles and the resource reader;
     * the activity passed in must outlive every bridge call until manualDestroy.
     */
    public MobiAuditJSStuff(final SurveyActivity surveyActivity) {
        this.surveyActivity = surveyActivity;
        audioPlayer = new AudioPlayer();

        // Playback completion is reported back to the activity through onVideoPlaybackComplete;
        // manualDestroy removes this listener so the player no longer calls into the activity.
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                surveyActivity.onVideoPlaybackComplete(mp);
            }
        });
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(surveyActivity);
        strings = Localizer.getInstance();
        final InboxStore inboxStore = InboxStore.getInstance();
        resourceContentReader = new ResourceFileReader(surveyActivity, inboxStore);
    }

    /**
     * Copies a CSV record field by field into a plain array so it can be serialized or inserted; a
     * record holding a, b and c yields a three-element array in the same order.
     */
    private String[] CSVRecordToArray(CSVRecord record) {
        int size = record.size();
        String[] res = new String[size];

        for (int i = 0; i < size; i++) {
            res[i] = record.get(i);
        }

        return res;
    }

    /**
     * Must run on the UI thread because it touches views; both callers (the RM bridge method and
     * the toolbar menu) get it there. It clears the open flag so a new second WebView may be
     * opened later, then notifies the main page.
     */
    private void ancillaryWebViewCLose(String responseDataFromJs) {
        this.ancillaryWebViewOpened = false;
        WebView webView = surveyActivity.findViewById(R.id.webView2);
        // Loading a blank page before hiding replaces the closed page's content, so the next open
        // starts from an empty view.
        webView.loadUrl("about:blank");
        webView.setVisibility(View.GONE);
        surveyActivity.findViewById(R.id.webView2container).setVisibility(View.GONE);
        // The response text is encoded with RequestUtil.escape and decoded by unescape inside a
        // single-quoted JS literal, so the caller's text reaches
        // RM.Utils._fireAncillaryWebViewCloseEvent as one string argument.
        surveyActivity.evaluateJs("RM.Utils._fireAncillaryWebViewCloseEvent(unescape('" + RequestUtil.escape(responseDataFromJs) + "'))");
    }

    /**
     * Shows the second WebView and its container, enables script, exposes a close method to that
     * page under the name RM, loads the url, reads the settings JSON for the toolbar close button,
     * and installs a chrome client that grants geolocation and routes file choosers to
     * pickFileToUpload. Runs on the UI thread via openAncillaryWebViewInstance.
     */
    private void ancillaryWebViewOpen(final String url, final String settings) {
        surveyActivity.findViewById(R.id.webView2container).setVisibility(View.VISIBLE);
        WebView webView = surveyActivity.findViewById(R.id.webView2);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);

        // Bridge methods are called on a WebView background thread, so
        // closeCurrentAncillaryWebViewInstance hops to the UI thread before it changes any view.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void closeCurrentAncillaryWebViewInstance(final String response) {
                surveyActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ancillaryWebViewCLose(response);
                    }
                });
            }
        }, "RM");

        webView.loadUrl(url);

        // Settings are optional: null (as passed by the one-argument overload) or malformed JSON
        // throws inside the try, and the button stays hidden.
        boolean shouldDisplayCloseButton = false;
        try {
            JSONObject object = new JSONObject(settings);
            shouldDisplayCloseButton = object.optBoolean("shouldDisplayCloseButton");
        } catch (Exception e) {
            //ignore
        }

        Toolbar toolbar = surveyActivity.findViewById(R.id.my_toolbar);
        toolbar.setVisibility(shouldDisplayCloseButton ? View.VISIBLE : View.GONE);

        // The close item is inflated only when it is not already present, so repeated opens of the
        // second WebView do not add duplicate menu items.
        if (toolbar.getMenu() == null || toolbar.getMenu().findItem(R.id.menu_close) == null) {
            toolbar.inflateMenu(R.menu.webview2_menu);
        }

        // The title is looked up each time, so it follows the current UI language.
        toolbar.getMenu().findItem(R.id.menu_close).setTitle(getMyString("ma_button_close"));

        // Pressing the toolbar close item closes the view with an empty response; the listener
        // returns false and so does not mark the click as consumed.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_close){
                    ancillaryWebViewCLose("");
                }
                return false;
            }
        });

        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Every origin asking for location is allowed, and the grant is not retained, so
                // the prompt callback fires again on the next request.
                callback.invoke(origin, true, false);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // The callback is kept until handleResultFromUpload delivers the picked file or a
                // cancel; returning true tells the WebView the app will answer it.
                mUploadCallback = filePathCallback;
                pickFileToUpload();
                return true;
            }

            // The three openFileChooser variants carry no @Override and all route to the
            // single-Uri callback, ignoring the accept type and capture arguments.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadCallbackSingle = uploadMsg;
                pickFileToUpload();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                mUploadCallbackSingle = uploadMsg;
                pickFileToUpload();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadCallbackSingle = uploadMsg;
                pickFileToUpload();
            }
        });
    }

    //- Local helper methods ---------------------------------------------------------------------
    private static boolean attachmenNameTaken(String name, Set<Map.Entry<String, AttachmentImage>> attachments) {
        // A null set means no names are taken. Names are compared without their last extension: an
        // attachment originally named photo_1.jpg blocks photo_1, while a.b.jpg is reduced to a.b.
        if (attachments == null) return false;
        for (Map.Entry<String, AttachmentImage> ent : attachments) {
            String fname = ent.getValue().getOriginalName();
            if (fname == null) continue;
            if (fname.lastIndexOf('.') >= 0) fname = fname.substring(0, fname.lastIndexOf('.'));
            if (fname.equals(name)) return true;
        }
        return false;
    }

    /**
     * Looks only in the inbox of the activity's profile; throwing instead of returning null sends
     * the raw-dataset AsyncTasks down their error path with this message.
     */
    private Resource checkResourceExists(String name) throws Exception {
        InboxStore inboxStore = InboxStore.getInstance();
        Inbox inbox = inboxStore.getInbox(surveyActivity.profileId);
        Resource res = inbox.getResource(name);
        if (res != null) return res;
        throw new Exception("No such resource.");
    }

    /**
     * Builds one TEXT column per element of the given row, named ROW0, ROW1 and so on: a
     * three-field row gives CREATE TABLE t ( ROW0 TEXT , ROW1 TEXT , ROW2 TEXT ). The flag is set
     * first, so the column count is fixed by the first row of a load.
     */
    private void createTable(SQLiteDatabase db, String table, String[] row) {
        dbTableCreated = true;

        String query = "CREATE TABLE " + table + " ( ";
        int i = 0;
        boolean isFirst = true;
        for (String el : row) {
            if (!isFirst) query += " , ";
            // The separator goes before every column but the first, and the flag flips only once.
            if (isFirst) isFirst = !isFirst;
            // create a column for each field in the row
            query += "ROW" + i++ + " TEXT ";
        }
        query += " )";

        db.execSQL(query);
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal: O'Neil becomes
     * O''Neil, which SQL reads back as O'Neil.
     */
    private String dbEscate(String str) {
        return str.replace("'", "''");
    }

    /**
     * Creates the table from the first row's width if dbTableCreated is still false, then inserts
     * every field as a quoted text literal: a, b becomes INSERT INTO t VALUES ( 'a' , 'b' ). A
     * later row whose width differs from the first one makes execSQL throw.
     */
    private void dbInsertRow(SQLiteDatabase db, String table, String[] items) {
        // first, make sure the table is created
        if (!dbTableCreated) {
            createTable(db, table, items);
        }
        // insert a row into table
        String query = "INSERT INTO " + table + " VALUES ( ";
        boolean isFirst = true;
        for (String el : items) {
            query += (isFirst ? " '" : " , '") + dbEscate(el) + "'";
            if (isFirst) isFirst = !isFirst;
        }
        query += " )";

        db.execSQL(query);
    }

    /**
     * Returns the base name, suffixed with "_1", "_2", ... until no attachment of the survey uses it.
     */
    public static String getFirstFreeAttachmentName(String baseName, String profileId, String surveyId) {
        // The survey's attachment entries are read once and each candidate is checked against that
        // snapshot. Trace with existing img.jpg and img_1.png and base img: i=0 tries img (taken),
        // i=1 tries img_1 (taken), i=2 returns img_2.
        Set<Map.Entry<String, AttachmentImage>> attachments = AttachmentStore.getInstance().getAttachments(profileId, surveyId).entrySet();
        int i = 0;
        String name;
        do {
            // The first candidate, at i=0, is the base name without any suffix.
            name = baseName + (i > 0 ? "_" + i : "");
            i++;
        } while (attachmenNameTaken(name, attachments));
        return name;
    }

    /**
     * Unlike getStringFromRes, this gives no fallback to the id, so whatever the Localizer returns
     * for a missing key is used as is.
     */
    private String getMyString(String s) {
        return Localizer.getInstance().getString(s);
    }

    /**
     * Cancel, failure and missing data all end up here, answering the pending callback with null.
     */
    private void handleResultFromUploadCanceled() {
        handleResultFromUploadUri(null);
    }

    /**
     * Answers exactly one pending callback, preferring the multi-Uri one, and clears it afterwards
     * so a later activity result cannot reach an answered request; a null Uri is the cancel signal
     * for both kinds.
     */
    private void handleResultFromUploadUri(Uri fileUri) {
        if (mUploadCallback != null) {
            if (fileUri != null) {
                mUploadCallback.onReceiveValue(new Uri[]{fileUri});
            } else {
                mUploadCallback.onReceiveValue(null);
            }
            mUploadCallback = null;
        } else if (mUploadCallbackSingle != null) {
            mUploadCallbackSingle.onReceiveValue(fileUri);
            mUploadCallbackSingle = null;
        }
    }

    /**
     * Parse CaptureAttachmentSettings instance from a string, using default values from ConfigurableApplication.
     */
    private CaptureAttachmentSettings parseSettings(String settings) {
        // Starts from a copy of the application defaults, merges the caller's JSON over it and
        // then merges the restricted settings last. When the caller asks for captureToInternal,
        // all three third-party capture flags are turned off before merging. A null settings
        // string makes Gson return null for the parsed object.
        CaptureAttachmentSettings s = new CaptureAttachmentSettings(ConfigurableApplication.defaultCaptureSettings);
        Gson jm = new Gson();
        CaptureAttachmentSettings other = jm.fromJson(settings, CaptureAttachmentSettings.class);
        if (other != null && other.captureToInternal != null && other.captureToInternal)
            other.allow3rdPartyImageCapture = other.allow3rdPartyAudioRecorders = other.allow3rdPartyVideoRecorders = false;
        s.merge(other);
        s.merge(ConfigurableApplication.restrictedCaptureSettings);
        return s;
    }

    /**
     * Opens a chooser over any openable content and adds image and audio pickers as extra initial
     * options; the result arrives through the activity under FILECHOOSER_RESULTCODE_AW and must be
     * passed to handleResultFromUpload to answer the waiting WebView callback.
     */
    private void pickFileToUpload() {
        Intent getImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getImageIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getImageIntent.setType("*/*");
        List<Intent> alreadyAddedIntents = new ArrayList<Intent>();

        {
            Intent pickGalleryIntent = new Intent();
            pickGalleryIntent.setType("image/*");
            pickGalleryIntent.setAction(Intent.ACTION_PICK);
            IntentHelper.addIntent(alreadyAddedIntents, pickGalleryIntent);
        }
        {
            Intent pickSoundIntent = new Intent();
            pickSoundIntent.setAction(Intent.ACTION_PICK);
            pickSoundIntent.setType("vnd.android.cursor.dir/audio");
            IntentHelper.addIntent(alreadyAddedIntents, pickSoundIntent);
        }
        // The chooser title is looked up through the Localizer with this literal text as the key.
        Intent chooserIntent = Intent.createChooser(getImageIntent, getMyString("R.string.title_getimage_select_source"));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, alreadyAddedIntents.toArray(new Parcelable[0]));
        surveyActivity.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_AW);
    }

    @JavascriptInterface
    public static void setNoLockScreenDuration(int duration) {
        // The duration stays in force until finish() calls BaseApplication.clearLockTimeout.
        BaseApplication.setLockTimeout(duration);
    }

    @JavascriptInterface
    public void appendViewState(String content) {
        // The profile's encrypted-format flag decides how SurveyFileStore writes the state;
        // overwriteViewState clears the stored state before writing, while this call adds to it.
        SurveyFileStore.writeViewState(getProfileId(), getSurveyId(), content, surveyActivity.survey.getProfile().isEncrytedFileFormatV2());
    }

    @JavascriptInterface
    public void captureAttachmentWithName(final String allowAudio, final String allowVideo, final String allowImages, final String attachmentName) {
        // Passing null settings means only the defaults plus the restricted settings apply.
        captureAttachmentWithNameAndSettings(allowAudio, allowVideo, allowImages, attachmentName, null);
    }

    @JavascriptInterface
    public void captureAttachmentWithNameAndSettings(final String allowAudio, final String allowVideo, final String allowImages, final String attachmentName, String settings) {
        // The merged settings and the attachment name go to both the media capture helper and the
        // file pick helper before the chooser is shown, so whichever source the user picks uses
        // the same name and limits.
        CaptureAttachmentSettings s = parseSettings(settings);

        surveyActivity.mediaCapture.setAttachmentName(attachmentName);
        surveyActivity.mediaCapture.setCaptureSettings(s);

        surveyActivity.filePickHelper.setFileNameTemplate(attachmentName);
        surveyActivity.filePickHelper.setCaptureSettings(s);

        surveyActivity.showAttachmentChooser(allowAudio, allowVideo, allowImages, s);
    }

    @JavascriptInterface
    public void captureAudio(final String field, final String callback, String maxAllowedTimeInSec) {

    }

    @JavascriptInterface
    public void captureImage(final String field, final String callback, final String maxSize) {
        // The field, callback and maxSize arguments are not used; this opens the chooser for
        // images only, with no attachment name.
        captureAttachmentWithName("false", "false", "true", null);
    }

    @JavascriptInterface
    public void clearOnVolumeKeyCallback() {
        // The volume-key callback is cleared by setting an empty string rather than null.
        surveyActivity.volumeKeyCallback = "";
    }

    /**
     * Every parameter key is optional and falls back to a fixed word (the callback to
     * console.log). Malformed JSON is printed and no dialog or callback follows. The dialog cannot
     * be cancelled, so the page is called back only once a button is pressed.
     */
    @JavascriptInterface
    public void confirmThreeOptions(final String parameters) {
        try {
            JSONObject json = new JSONObject(parameters);
            final String title = json.optString("title", "title");
            final String message = json.optString("message", "message");
            final String positiveString = json.optString("positive", "positive");
            final String neutralString = json.optString("neutral", "neutral");
            final String negativeString = json.optString("negative", "negative");
            final String callback = json.optString("callback", "console.log");
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(surveyActivity, R.style.AlertDialogStyle);

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    String result = null;
                    // The clicked button is mapped to the word the page receives, such as negative
                    // for the negative button.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            result = "positive";
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            result = "negative";
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            result = "neutral";
                            break;
                    }

                    final String finalResult = result;
                    surveyActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The result is placed in double quotes after the callback name: with
                            // callback onPick and the neutral button the script run is
                            // onPick("neutral").
                            surveyActivity.evaluateJs(callback + "(\"" + finalResult + "\")");
                        }
                    });

                    dialog.dismiss();

                }
            };

            // The message is rendered as HTML, so markup in it shows as formatting in the dialog.
            alertDialog.setMessage(Html.fromHtml(message)).setCancelable(false)
                    .setTitle(title)
                    .setNegativeButton(negativeString, dialogClickListener)
                    .setPositiveButton(positiveString, dialogClickListener)
                    .setNeutralButton(neutralString, dialogClickListener);

            final AlertDialog alert = alertDialog.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Enable String Query from database
     *
     * @param query the SQL query to run
     */
    @JavascriptInterface
    public String dbExec(String query) {
        // Runs one read query against the profile's cache database and returns every row as a JSON
        // array of arrays, keeping numeric types: a row with 7, 2.5 and text gives [7,2.5,"text"].
        // A query with no rows yields "[]"; any failure yields "".
        SQLiteDatabase db = null;
        CacheDatabase cleaner = null;
        String result = "";
        try {
            cleaner = new CacheDatabase(
                    BaseApplication.getAppContext(),
                    getProfileId()
            );
            db = cleaner.openReadable();

            ArrayList<Object[]> resStack = new ArrayList<Object[]>();

            // The query text is run exactly as received, with no bound arguments.
            Cursor cur = db.rawQuery(query, null);
            if (cur.moveToFirst()) {

                int columns = cur.getColumnCount();
                do {
                    Object[] row = new Object[columns];
                    for (int i = 0; i < columns; i++) {
                        // get column type
                        int colType = cur.getType(i);
                        // Integer cells become Long and float cells Double so Gson writes them as
                        // JSON numbers; every other type is read as a string.
                        switch (colType) {
                            // integer
                            case Cursor.FIELD_TYPE_INTEGER:
                                row[i] = cur.getLong(i);
                                break;
                            // double
                            case Cursor.FIELD_TYPE_FLOAT:
                                row[i] = cur.getDouble(i);
                                break;
                            // the rest come as string
                            default:
                                row[i] = cur.getString(i);
                                break;
                        }
                    }
                    resStack.add(row);
                } while (cur.moveToNext());
            }
            cur.close();
            // The database is closed here on success and again in finally, which guards each close
            // with its own try.
            db.close();
            result = new Gson().toJson(resStack);
        } catch (DatabaseObjectNotClosedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
                if (cleaner != null) {
                    cleaner.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Copies a CSV resource into a cache database table named by the caller, one TEXT column per
     * field, inside one transaction. The optional filter maps a zero-based column index to the
     * exact text required: {"0":"A12","2":"yes"} keeps only rows whose first field is A12 and
     * third field is yes. Returns ok on success and "" when the resource is missing or anything
     * fails.
     */
    @JavascriptInterface
    public String dbLoadCSV(String filename, String _where, String table_name) {
        Set<Map.Entry<Integer, String>> where = null;
        SQLiteDatabase db = null;
        CacheDatabase cleaner = null;
        CSVParser parser = null;
        try {
            if (_where != null && !_where.equals("")) {
                Gson json = new Gson();
                Type searchType = new TypeToken<HashMap<Integer, String>>() {
                }.getType();
                HashMap<Integer, String> res = json.fromJson(_where, searchType);
                where = res.entrySet();
            }

            Profile profile = surveyActivity.survey.getProfile();
            InboxStore inboxStore = InboxStore.getInstance();
            Inbox inbox = inboxStore.getInbox(profile.getId());
            Resource res = inbox.getResource(filename);
            if (res == null) {
                return "";
            } else {
                // get the resource file before opening the database
                FileInputStream stream = FileUtils.openFile("/" + res.getFilename());

                // The explicit header names mean the file's first line is not treated as a header
                // and is imported like any other row; quoting is off and backslash escapes the
                // delimiter, so a quote char is plain text.
                CSVFormat format = CSVFormat.DEFAULT.withHeader("Header", "dsf").withEscape('\\').withQuote(null).withQuoteMode(QuoteMode.NONE);
                // A byte order mark at the start of the file picks the charset and is skipped;
                // without one the text is read as UTF-8.
                BOMInputStream fi = new BOMInputStream(stream);
                ByteOrderMark bom = fi.getBOM();
                final String charsetName = bom == null ? "UTF-8" : bom.getCharsetName();

                InputStreamReader myInputStreamReader = new InputStreamReader(fi, charsetName);
                // The parser starts counting characters and records from zero.
                parser = new CSVParser(myInputStreamReader, format, 0, 0);

                // open the database
                cleaner = new CacheDatabase(
                        BaseApplication.getAppContext(),
                        getProfileId()
                );
                // The database is opened only after the resource file has been opened, so a
                // missing file fails before any database work starts.
                db = cleaner.openWritable();
                db.beginTransaction();

                // reset the flag for the new table creation
                dbTableCreated = false;

                for (CSVRecord row : parser) {
                    if (where != null && where.size() != 0) {
                        boolean toWrite = true;
                        // All filter entries must match; a filter index beyond a row's last field
                        // makes row.get throw, which aborts the whole load.
                        for (Map.Entry<Integer, String> field : where) {
                            if (!row.get(field.getKey()).equals(field.getValue())) {
                                toWrite = false;
                                break;
                            }
                        }
                        if (toWrite) {
                            dbInsertRow(db, table_name, CSVRecordToArray(row));
                        }

                    } else {

                        dbInsertRow(db, table_name, CSVRecordToArray(row));
                    }
                }
                parser.close();
                // Only after every row is inserted is the transaction marked successful; when an
                // exception skips this, the endTransaction in finally rolls back every insert from
                // this call.
                db.setTransactionSuccessful();
                db.endTransaction();
                return "ok";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(parser);
            if (db != null) {
                // Ends a transaction that is still open, which happens only on the error path,
                // discarding its inserts.
                if (db.inTransaction()) db.endTransaction();
                db.close();
            }
            if (cleaner != null) {
                cleaner.close();
            }
        }
        return "";
    }

    /**
     * Debugging util: switches the session into debug mode.
     */
    @JavascriptInterface
    public void debugSync() {
        AppSession.getInstance().setDebugMode(true);
    }

    /**
     * Decline the offer.
     */
    @JavascriptInterface
    public void decline() {
        // Hands the survey and profile ids back to the caller of the activity under result code
        // 3452; it does not close the activity itself.
        Intent intent = new Intent();
        intent.putExtra("EXTRAKEY_SURVEY_ID", surveyActivity.surveyId);
        intent.putExtra("EXTRAKEY_PROFILE_ID", surveyActivity.profileId);
        surveyActivity.setResult(3452, intent);
    }

    @JavascriptInterface
    public void deleteImage(String name) {
        // The attachment is flagged deleted rather than removed, and the map is saved with the
        // flag. The survey's hasAttachments is then recomputed from the remaining unflagged
        // entries, and the image count is lowered by one.
        AttachmentStore attachmentStore = AttachmentStore.getInstance();
        HashMap<String, AttachmentImage> attachments = attachmentStore.getAttachments(surveyActivity.profileId, surveyActivity.surveyId);
        AttachmentImage ai = attachments.get(name);
        ai.setDeleted(true);
        attachmentStore.saveAttachments(surveyActivity.profileId, surveyActivity.surveyId, attachments);

        // update hasAttachments in the survey if there are no attachments
        boolean hasAttachments = false;
        for (String key : attachments.keySet()) {
            if (!attachments.get(key).isDeleted()) {
                hasAttachments = true;
                break;
            }
        }
        surveyActivity.survey.setHasAttachments(hasAttachments);

        surveyActivity.survey.addToImageCount(-1);
    }

    @JavascriptInterface
    public void discard() {
        // Logs before the work is queued, then discards on the UI thread with the discard counter
        // increased.
        ActivityLog.log(surveyActivity.survey.getProfile().getId(), surveyActivity.survey.getIdForLogs(), "DISCARD", "Survey is discarded.");
        surveyActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                discardSurvey(true);
            }
        });
    }

    /**
     * Practice surveys are left alone. A temporary survey (or one that was temporary) is removed
     * from the inbox and its files deleted, and one that is no longer temporary has its server id
     * added to the profile's discarded list. Any other survey stays in the inbox but is reset:
     * answers, geolocations, attachments, mapped custom property values, work and warnings are
     * cleared, it is marked saved, and the inbox is written. Failures are printed and swallowed.
     */
    public void discardSurvey(boolean addDiscard) {
        try {
            InboxStore inboxStore = InboxStore.getInstance();
            Survey survey = this.surveyActivity.survey;

            // Practice, discard does nothing
            if (survey.isPractice()) return;

            if (survey.isTemp() || survey.wasTemp()) {
                // temporary surveys are removed from the inbox
                if (!survey.isTemp()) {
                    // Only a survey that was temporary but is no longer has its server id
                    // recorded, and the profiles are saved at once so the list persists.
                    survey.getProfile().discardedAdd(survey.getServerID());
                    ProfileManager.getInstance().saveProfiles();
                }
                // remove this survey from the inbox
                InboxStore.getInstance().getInbox(getProfileId()).removeSurvey(this.surveyActivity.survey);
                stopActiveTime();
                saveInbox();
                this.surveyActivity.survey.deleteSurveyFiles();
                return;
            }

            // mark it as discarded
            survey.setParsedXML("");
            // An empty list replaces whatever locations were stored for this survey.
            inboxStore.replaceGeoLocations(getProfileId(), getSurveyId(), new ArrayList<GeoLocation>());

            AttachmentStore attachmentStore = AttachmentStore.getInstance();
            HashMap<String, AttachmentImage> attachments = attachmentStore.loadAttachments(survey.getProfile(), survey);
            // Entries are flagged, not removed, so the saved attachment map still lists every file
            // with its deleted flag.
            String[] attachmentKeys = attachments.keySet().toArray(new String[0]);
            for (String key : attachmentKeys) {
                // simply set 'deleted' to true
                attachments.get(key).setDeleted(true);
            }
            attachmentStore.saveAttachments(survey.getProfile(), survey, attachments);

            survey.hasAttachments = false;

            // Only properties whose ids appear in the mapping are blanked: with mapped ids 5 and 7
            // and properties 5, 6 and 7, properties 5 and 7 get "" and 6 keeps its value.
            List<CustomPropertyMapping> cpm = survey.getCustomPropertyMapping();
            if (cpm != null) {
                Set<String> propertyIds = new HashSet<>();
                for (CustomPropertyMapping mapping : cpm) {
                    propertyIds.add(mapping.getPropertyId());
                }

                List<CustomProperty> customProperties = survey.getCustomProperties();
                if (customProperties != null) {
                    for (CustomProperty customProp : customProperties) {
                        if (propertyIds.contains(customProp.getId())) {
                            customProp.setValue("");
                        }
                    }
                }
            }

            survey.setWork(null);
            survey.setWarnings(0);

            survey.setSaved(true);

            // screenOut passes false here, so a screen-out does not also count as a discard.
            if (addDiscard) survey.addDiscard();

            stopActiveTime();
            saveInbox();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a callback id and values into a script with JsCallbackFormatter and runs it in the
     * main page. The AsyncTask methods call it from onPostExecute, mostly as (true, result) or
     * (false, error message); getResourceContent instead passes (error, result).
     */
    public void executeOSMCallback(final int callbackID, final Object... parameters) {
        final String js = JsCallbackFormatter.format(callbackID, parameters);
        surveyActivity.evaluateJs(js);
    }

    /**
     * Reads the GPS position from the EXIF data of each listed attachment on a background task and
     * passes a JSON object keyed by attachment id to the callback template: "a1,zz" might give
     * {"a1":{"lat":51.5,"lon":-0.1},"zz":null}. Unknown ids and unreadable files give null, images
     * without GPS tags give null lat and lon. The method returns null at once; the data only
     * arrives through the callback.
     */
    @JavascriptInterface
    public String fetchAttachmentsExifData(final String identifiers, final String callbackTemplate) {
        // make the query ansynchronic, we'll do more than one
        AsyncTask<Void, Void, Void> performAttachmentQuery =
                new AsyncTask<Void, Void, Void>() {
                    // build the result
                    private String output;
                    // and store the exceptions (if any)
                    private Exception error;

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            JsonObject result = new JsonObject();
                            // Ids are split on commas with no trimming, so a space after a comma
                            // becomes part of the next id.
                            String[] fields = identifiers.split(",");

                            // do the run
                            HashMap<String, AttachmentImage> ims = AttachmentStore.getInstance().getAttachments(getProfileId(), getSurveyId());
                            for (String f : fields) {
                                AttachmentImage ai = ims.get(f);
                                JsonObject rec = new JsonObject();
                                if (ai == null) {
                                    result.add(f, JsonNull.INSTANCE);
                                    continue;
                                } else {
                                    // assess exif data
                                    File exifFile = FileStore.getFile(ai.isInternalFile(), ai.getFilename());
                                    try {
                                        ExifInterface iface = new ExifInterface(exifFile.getPath());
                                        String lat = iface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                                        String lng = iface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                                        if (lat == null || lng == null) {
                                            rec.add("lat", JsonNull.INSTANCE);
                                            rec.add("lon", JsonNull.INSTANCE);
                                        } else {
                                            // EXIF stores coordinates as text, which
                                            // ImageFileFactory.parseCoordinate turns into the
                                            // numbers placed in the record.
                                            rec.addProperty("lat", ImageFileFactory.parseCoordinate(lat));
                                            rec.addProperty("lon", ImageFileFactory.parseCoordinate(lng));
                                        }
                                    } catch (Exception e) {
                                        // unreadable exif data gives a null record
                                        result.add(f, JsonNull.INSTANCE);
                                        continue;
                                    }
                                }
                                // put the built record
                                result.add(f, rec);
                            }

                            // store the result
                            output = result.toString();
                        } catch (Exception e) {
                            // store the exception
                            this.error = e;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void o) {
                        // Any error, or no output at all, hands the page an empty string instead
                        // of the JSON.
                        String _output = this.error != null || output == null ? "" : this.output;
                        try {
                            // The template must contain %s wrapped in double quotes; that token is
                            // replaced by an unescape expression, so handle("%s") becomes
                            // handle(unescape('...')) with the JSON as the decoded string.
                            String call = callbackTemplate.replace("\"%s\"", "unescape('" + RequestUtil.escape(_output) + "')");
                            surveyActivity.evaluateJs(call);
                        } catch (Exception e) {
                            e.toString();
                        }
                    }
                };
        // execute() uses AsyncTask's serial executor, unlike the other tasks in this class, which
        // run on THREAD_POOL_EXECUTOR.
        performAttachmentQuery.execute();
        return null;
    }

    /**
     * The lock timeout and the survey log are cleared on every call; the rest runs only on the
     * first call. Any audio recording is stopped and saved first. A practice survey is then
     * removed from the inbox with its files and the result code 3455 set; otherwise, with quotas
     * supported, the completion is recorded. Finally the activity is closed on the UI thread and
     * playback stops. Synchronized so two concurrent calls cannot both pass the finishedCalled
     * check.
     */
    @JavascriptInterface
    public synchronized void finish() {
        // unlock the lockTimeout
        BaseApplication.clearLockTimeout();
        if (!surveyActivity.destroyed)
            surveyActivity.clearSurveyLog();
        if (finishedCalled) return;
        finishedCalled = true;
        stopAudioRecording();
        try {
            if (surveyActivity.isPracticeMode()) {
                InboxStore inboxStore = InboxStore.getInstance();
                Inbox inbox = inboxStore.getInbox(getProfileId());
                // The survey is looked up in the inbox by id here rather than taken from the
                // activity, so the removed object is the one the inbox holds.
                Survey survey = inbox.getSurveyById(getSurveyId());

                ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "PR END", "Practice ended.");

                survey.deleteSurveyFiles();
                inbox.surveys.remove(survey);
                inboxStore.saveInbox(getProfileId());
                surveyActivity.setResult(3455);
            } else if (isQuotasSupport()) {
                Survey survey = InboxStore.getInstance().getInbox(getProfileId()).getSurveyById(getSurveyId());
                // The completion record carries the survey's ids, location id and
                // submit-on-completed flag, as set earlier by setShouldSubmitOnCompleted.
                QuotaManager.getInstance().getQuotaDatabase(getProfileId()).recordInstanceCompletion(survey.getId(),
                        survey.getClientID(), survey.getFamilyID(), survey.getLocid(), survey.isShouldSubmitOnCompleted());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (!surveyActivity.isPracticeMode()) {
                ActivityLog.log(surveyActivity.survey.getProfile().getId(), surveyActivity.survey.getIdForLogs(), "CLOSE", "Survey saved locally.");
            }
            // Clearing the sync callback means no later sync result is sent to this closing survey
            // page.
            AppSession.getInstance().setSyncCallback(null);
            surveyActivity.runOnUiThread(new Runnable() {
                public void run() {
                    hideLoadingDialog();
                    // finishing is set before finish() is called, and the static surveyActive flag
                    // is cleared only while the activity is not destroyed.
                    surveyActivity.finishing = true;
                    if (!surveyActivity.destroyed)
                        SurveyActivity.surveyActive = false;
                    surveyActivity.finish();
                }
            });
            audioPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @JavascriptInterface
    public String formatDateString(String date) {
        // Parses the page's date text and formats it again with DateFormatter, giving the app's
        // display form of the same date.
        Date d = DateFormatter.parseDate(date);
        return DateFormatter.formatDate(d);
    }

    @JavascriptInterface
    public String formatTimeString(String time) {
        // Same round trip as formatDateString, but for a time of day.
        Date d = DateFormatter.parseTime(time);
        return DateFormatter.formatTime(d);
    }

    @JavascriptInterface
    public void getAccurateLocationFix(int accuracy, int timeout, int maxAge) {
        // The accuracy, timeout and maximum age are passed straight to the activity, which
        // delivers the fix itself.
        surveyActivity.requestLocationFix(accuracy, timeout, maxAge);
    }

    @JavascriptInterface
    public boolean getAllowPickingVideoDefault() {
        // Reports the default setting only, not the merged settings of any capture in progress.
        return ConfigurableApplication.defaultCaptureSettings.allowPickingVideo;
    }

    @JavascriptInterface
    public String getAppDir() {
        return BaseApplication.getStoragePath();
    }

    @JavascriptInterface
    public String getApplicationUID() {
        return BaseApplication.getInstance().getAppIdentifierInstance();
    }

    @JavascriptInterface
    public String getAttachmentKeysJSON() {
        try {
            AttachmentStore attachmentStore = AttachmentStore.getInstance();

            // Before serializing, every attachment gets a URL the WebView can load, built as
            // content authority + /attachment/ + profile id + / + survey id + / + attachment id.
            // The stored objects are changed in place. Any failure returns "".
            HashMap<String, AttachmentImage> attachments = attachmentStore.getAttachments(surveyActivity.profileId, surveyActivity.surveyId);
            for (AttachmentImage attachment : attachments.values()) {
                attachment.setUrlForSurveyWebView(BaseApplication.getContentAuthority() + "/attachment/" + surveyActivity.profileId + "/" + surveyActivity.surveyId + "/" + attachment.getId());
            }

            Gson j = new Gson();
            String attachmentJSON = j.toJson(attachments);
            return attachmentJSON;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Collects attachment records for several surveys on a pool thread and calls back with (true,
     * JSON array) or (false, error message). Each comma-separated token is tried first as a server
     * survey id and then as a local id, and tokens that match neither are skipped. A null or empty
     * list fails with Invalid argument.
     */
    @JavascriptInterface
    public void getAttachments(final int callbackId, final String surveysCSV) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            public String output;
            public Exception error;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Inbox inbox = InboxStore.getInstance().getInbox(getProfileId());
                    HashMap<String, Survey> surveysByOsm = inbox.getSurveysByServerSurveyId();
                    HashMap<String, Survey> surveysByMobiId = inbox.getSurveysById();

                    ArrayList<InboxAPIAttachment> allAttachments;

                    if (surveysCSV == null || "".equals(surveysCSV))
                        throw new Exception("Invalid argument!");

                    String[] surveys = surveysCSV.split(",");
                    allAttachments = new ArrayList<>();
                    for (String survey : surveys) {
                        Survey sEntry = surveysByOsm.get(survey);
                        if (sEntry == null) sEntry = surveysByMobiId.get(survey);
                        if (sEntry != null) {
                            AttachmentStore attachmentStore = AttachmentStore.getInstance();
                            HashMap<String, AttachmentImage> images = attachmentStore.getAttachments(getProfileId(), sEntry.getId());

                            if (images == null || images.size() == 0)
                                continue; // skip to next survey

                            for (AttachmentImage ai : images.values()) {
                                InboxAPIAttachment inboxAPIAttachment = new InboxAPIAttachment();
                                inboxAPIAttachment.setSurveyInstanceID(sEntry.getServerID());
                                inboxAPIAttachment.setAttachmentID(ai.getId());

                                String fileName = ai.getOriginalName();
                                String fileExt = "";
                                // The extension is split off at the last dot only when some dot
                                // comes after the first char: photo.v2.jpg gives name photo.v2 and
                                // extension jpg, while .hidden keeps the whole name and an empty
                                // extension.
                                if (fileName.indexOf('.') > 0) {
                                    fileExt = fileName.substring(fileName.lastIndexOf('.') + 1);
                                    fileName = fileName.substring(0, fileName.lastIndexOf('.'));
                                }

                                inboxAPIAttachment.setFileName(fileName);
                                inboxAPIAttachment.setFilePath(ai.getOriginalName());
                                inboxAPIAttachment.setContentType(ai.getAttachmentMimeType());
                                inboxAPIAttachment.setPassword(ai.getPassword());
                                inboxAPIAttachment.setAttachmentPosition(ai.getAttachmentPosition());
                                // Both the full internal id and the proto question id are filled
                                // from the same question id.
                                inboxAPIAttachment.setInternalIDFull(ai.getQid());

                                inboxAPIAttachment.setProtoQuestionID(ai.getQid());
                                inboxAPIAttachment.setFileSizeInBytes(ai.getFileSizeInBytes());
                                inboxAPIAttachment.setFileExtension(fileExt);
                                // A creation time of zero means unknown, and the date field is
                                // then left unset instead of holding the epoch.
                                if (ai.getTimeCreated() != 0)
                                    inboxAPIAttachment.setDateAttached(DateFormatter.formatIso(new Date(ai.getTimeCreated())));
                                inboxAPIAttachment.setSurveyImageWidth(ai.getSurveyImageWidth());
                                inboxAPIAttachment.setSurveyImageHeight(ai.getSurveyImageHeight());

                                allAttachments.add(inboxAPIAttachment);
                            }
                        }
                    }
                    Gson j = new Gson();
                    output = j.toJson(allAttachments);
                } catch (Exception e) {
                    this.error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (error != null) {
                    executeOSMCallback(callbackId, false, ErrorMessages.forException(error));
                } else {
                    executeOSMCallback(callbackId, true, output);
                }
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @JavascriptInterface
    public String getAudioMeta(String uri) {
        // Delegates to the same metadata loader as getVideoMeta.
        return surveyActivity.filePickHelper.loadMetadata(uri);
    }

    @JavascriptInterface
    public String getAvailableCameras() {
        return CameraHelper.getCamerasJson();
    }

    @JavascriptInterface
    public String getCommentReturnValue() {
        // Holds whatever text the activity stored after the text box activity returned.
        return surveyActivity.textBoxResult;
    }

    @JavascriptInterface
    public String getContentProviderURL() {
        return BaseApplication.getContentAuthority();
    }

    /**
     * Gathers instance custom properties for several surveys on a pool thread and calls back with
     * (true, JSON array) or (false, error message). Surveys are matched by server id first and
     * local id second, and surveys with no properties are skipped.
     */
    @JavascriptInterface
    public void getCustomProperties(final int callbackId, final String surveysCSV) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            public String output;
            public Exception error;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    InboxStore inboxStore = InboxStore.getInstance();

                    Inbox inbox = inboxStore.getInbox(getProfileId());
                    HashMap<String, Survey> surveysByOsm = inbox.getSurveysByServerSurveyId();
                    HashMap<String, Survey> surveysByMobiId = inbox.getSurveysById();

                    ArrayList<InboxAPICustomProperty> allCustomProperties;

                    if (surveysCSV == null || "".equals(surveysCSV))
                        throw new Exception("Invalid argument!");

                    String[] surveys = surveysCSV.split(",");

                    allCustomProperties = new ArrayList<InboxAPICustomProperty>();

                    for (String survey : surveys) {
                        Survey sEntry = surveysByOsm.get(survey);
                        if (sEntry == null) sEntry = surveysByMobiId.get(survey);

                        if (sEntry != null) {
                            List<InstanceCustomProperty> customPropertyList = sEntry.getInstanceCustomProperties();
                            if (customPropertyList == null || customPropertyList.size() == 0)
                                continue; // skip to next survey

                            for (InstanceCustomProperty instanceCustomProperty : customPropertyList) {
                                // The property id must be an integer string: a non-numeric id
                                // throws and fails the whole call. The survey field carries the
                                // token exactly as passed in, so a server id stays a server id in
                                // the output.
                                InboxAPICustomProperty icp = new InboxAPICustomProperty(Integer.parseInt(instanceCustomProperty.getId()), instanceCustomProperty.getValue(), survey, instanceCustomProperty.getName());
                                allCustomProperties.add(icp);
                            }
                        }
                    }

                    Gson j = new Gson();
                    output = j.toJson(allCustomProperties);
                } catch (Exception e) {
                    this.error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (error != null) {
                    executeOSMCallback(callbackId, false, ErrorMessages.forException(error));
                } else {
                    executeOSMCallback(callbackId, true, output);
                }
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @JavascriptInterface
    public String getCustomPropertiesMapping() {
        List<CustomPropertyMapping> customPropertyMappings = surveyActivity.survey.getCustomPropertyMapping();
        // A missing or empty mapping list gives "" instead of an empty JSON array.
        if (customPropertyMappings != null && customPropertyMappings.size() != 0) {
            Gson j = new Gson();
            return j.toJson(customPropertyMappings);
        } else return "";
    }

    @JavascriptInterface
    public String getDistanceFromCurrentLocation() {
        // Status -2 means no current fix. Status -1 means a fix exists but the survey has no
        // coordinates or its accuracy code is not G. Otherwise the distance is set in meters. The
        // current location is set whenever a fix exists.
        LocationWithDistance loc = new LocationWithDistance();
        Gson json = new Gson();
        Location current = BaseApplication.getInstance().geoBroker.getCurrentLocationN();
        if (current == null) {
            loc.setStatus(-2);
        } else {
            loc.setLocation(current);
            LatLng latLng = surveyActivity.survey.getLatLng();
            String accuracy = surveyActivity.survey.getAccuracy();
            if (latLng == null || !"G".equals(accuracy)) {
                loc.setStatus(-1);
            } else {
                final double distInMiles = GeoUtils.distanceInMiles(current, latLng);
                // Converts the mile distance to meters with METERS_IN_MILE: 0.5 miles gives 804.67
                // m.
                final double distInMeters = distInMiles * METERS_IN_MILE;

                loc.setDistance(Math.abs(distInMeters));
            }
        }
        return json.toJson(loc);
    }

    @JavascriptInterface
    public String getGeoLocationsJSON() {
        InboxStore inboxStore = InboxStore.getInstance();
        // Returns the stored locations of this survey as a JSON array.
        ArrayList<GeoLocation> list = inboxStore.loadGeoLocations(getProfileId(), getSurveyId());
        Gson j = new Gson();
        return j.toJson(list);
    }

    @JavascriptInterface
    public String getImageThumb(String uri) {
        AttachmentStore attachmentStore = AttachmentStore.getInstance();
        // The thumbnail comes from the attachment store for the activity's profile and survey,
        // keyed by the given uri.
        String thumb = attachmentStore.getThumbnail(surveyActivity.profileId, surveyActivity.surveyId, uri);
        return thumb;
    }

    @JavascriptInterface
    public boolean getInboxButtonShouldUseApplicationIcon() {
        return true;
    }

    @JavascriptInterface
    public String getInboxDetails() {
        InboxStore inboxStore = InboxStore.getInstance();
        Inbox inbox = inboxStore.getInbox(surveyActivity.profileId);
        // Serializes the whole inbox details object of the profile.
        InboxDetails id = inbox.getInboxDetails();
        Gson j = new Gson();
        return j.toJson(id);
    }

    /**
     * Wraps this survey in a fresh Inbox holding only it and the real inbox details, next to the
     * geolocations of the whole profile, so the page sees a one-survey inbox file.
     */
    @JavascriptInterface
    public String getInboxJSON() {
        InboxStore inboxStore = InboxStore.getInstance();
        Inbox inbox = inboxStore.getInbox(surveyActivity.profileId);
        Survey survey = inbox.getSurveyById(surveyActivity.surveyId);

        InboxFile inboxFile = new InboxFile();
        Inbox tempInbox = new Inbox();

        inboxFile.setGeoLocations(inboxStore.getGeoLocationsForProfile(surveyActivity.profileId));
        tempInbox.setInboxDetails(inbox.getInboxDetails());
        tempInbox.surveys.add(survey);

        inboxFile.setInboxJSONLocal(tempInbox);

        Gson j = new Gson();
        return j.toJson(inboxFile);
    }

    @JavascriptInterface
    public String getLocalShopperNote() {
        // A missing note is returned as "" rather than null.
        String res = surveyActivity.survey.getLocalShopperNote();
        return res == null ? "" : res;
    }

    @JavascriptInterface
    public String getLocation() {
        // Null when the broker has no current fix; otherwise see locationToJSON for the output
        // shape.
        Location loc = BaseApplication.getInstance().geoBroker.getCurrentLocationN();
        if (loc == null) {
            return null;
        } else {
            return locationToJSON(loc);
        }
    }

    @JavascriptInterface
    public String getProfileId() {
        return surveyActivity.profileId;
    }

    @JavascriptInterface
    public String getProfileURL() {
        ProfileManager pm = ProfileManager.getInstance();
        Profile p = pm.getProfile(getProfileId());
        // Reads the URL of the profile registered under the activity's profile id.
        return p.getUrl();
    }

    @JavascriptInterface
    public String getProtoId() {
        return surveyActivity.protoId;
    }

    /**
     * Opens the proto XML on the first call (reads is 0), decrypting it when profiles are
     * encrypted, and returns up to BUFFER_SIZE chars; further calls return the same chunk until
     * getXMLHasMoreInStream loads the next. It shares the stream fields with getSurveyXML, so only
     * one of the two documents can be streamed at a time. A 1,200,000-char file comes back as
     * chunks of 524,288, 524,288 and 151,424 chars.
     */
    @JavascriptInterface
    public String getProtoXML() {
        // try to access the set of files only on the first read
        if (reads == 0) {
            // are we dealing with encrypted profiles?
            if (BaseApplication.getInstance().isProfilesEncrypted()) {
                // then we'll need a decrypted stream with unicode label
                try {
                    // The decrypted bytes are decoded as UTF-8 for encrypted profiles.
                    XMLStream = new InputStreamReader(
                            EncryptedStreams.decryptStream(SurveyFileStore.openProtoStream(getProfileId(), getProtoId())),
                            "UTF-8"
                    );
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                // we'll take plain version in case of unencrypted profiles
                XMLStream = SurveyFileStore.openProtoReader(getProfileId(), getProtoId());
            }
            // The buffer holds 512 K chars per chunk.
            buf = new char[BUFFER_SIZE];
            try {
                countRead = XMLStream.read(buf);
                // A short read leaves a zero char just past the data; it lies beyond countRead and
                // so is never part of the returned string.
                if (countRead < BUFFER_SIZE) buf[countRead] = 0;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // register the first read
            reads++;
        }
        // Builds the result from the first countRead chars only, so stale chars from a longer
        // earlier chunk are never included.
        return new String(buf, 0, countRead);
    }

    @JavascriptInterface
    public String getReasonablyPastDateCriteria() {
        InboxStore inboxStore = InboxStore.getInstance();
        Inbox inbox = inboxStore.getInbox(surveyActivity.profileId);
        InboxDetails id = inbox.getInboxDetails();
        // Returns the inbox's reasonably-past date criteria unchanged.
        return id.dateReasonablyPastCriteria;
    }

    /**
     * Get the resource by name of the resource. Used in resource editors.
     *
     * @param name the name of the resource
     * @return The resource details as a json object
     */
    @JavascriptInterface
    public String getResource(String name) {
        // Returns the matching resource of the survey's profile as JSON, or "" when no resource
        // has that name.
        Profile profile = surveyActivity.survey.getProfile();
        InboxStore inboxStore = InboxStore.getInstance();
        Inbox inbox = inboxStore.getInbox(profile.getId());
        Resource res = inbox.getResource(name);
        if (res == null) {
            return "";
        } else {
            Gson jsonMapper = new Gson();
            String json = jsonMapper.toJson(res);
            if (json == null) return "";
            return json;
        }
    }

    /**
     * Load a resource file and return its content to js.
     *
     * @param callbackId the id for calling back to js
     * @param name       the name of the file
     */
    @JavascriptInterface
    public void getResourceContent(final int callbackId, final String name) {
        // Reads the resource content on a pool thread. Unlike the other callbacks, the error comes
        // first: (message, null) on failure and (null, content) on success.
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            public Exception error;

            public String output;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    this.output = resourceContentReader.read(name);
                } catch (Exception e) {
                    this.error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void _result) {
                if (error != null) {
                    executeOSMCallback(callbackId, ErrorMessages.forException(error), null);
                } else {
                    executeOSMCallback(callbackId, null, output);
                }
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*
     * Get the resources available for the profile associated with the survey displayed.
     */
    @JavascriptInterface
    public String getResources() {
        // Lists all resources of the survey's profile as JSON, or "" when the inbox has no
        // resource list.
        Profile profile = surveyActivity.survey.getProfile();
        InboxStore inboxStore = InboxStore.getInstance();
        Inbox inbox = inboxStore.getInbox(profile.getId());
        ArrayList<Resource> resources = inbox.getResources();
        if (resources == null) {
            return "";
        } else {
            Gson jsonMapper = new Gson();
            String json = jsonMapper.toJson(resources);
            if (json == null) return "";
            return json;
        }
    }

    @JavascriptInterface
    public int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public String getShopperEmail() {
        InboxStore inboxStore = InboxStore.getInstance();
        Inbox inbox = inboxStore.getInbox(surveyActivity.profileId);
        InboxDetails id = inbox.getInboxDetails();
        // Returns the shopper email from the inbox details of the activity's profile.
        return id.email;
    }

    @JavascriptInterface
    public String getShopperLogin() {
        InboxStore inboxStore = InboxStore.getInstance();
        Inbox inbox = inboxStore.getInbox(surveyActivity.profileId);
        InboxDetails id = inbox.getInboxDetails();
        // Returns the shopper login from the same inbox details.
        return id.login;
    }

    @JavascriptInterface
    public String getShopperName() {
        InboxStore inboxStore = InboxStore.getInstance();
        Inbox inbox = inboxStore.getInbox(surveyActivity.profileId);
        InboxDetails id = inbox.getInboxDetails();
        // First and last names are joined with one space; a missing part prints as null in the
        // text.
        return id.fName + " " + id.lName;
    }

    @JavascriptInterface
    public boolean getShouldDisplayV3SurveySummary() {
        return false;
    }

    @JavascriptInterface
    public String getStartUtcAsLocalString() {
        return DateFormatter.formatLocal(surveyActivity.survey.getStartUtcDate());
    }

    @JavascriptInterface
    public String getStringFromRes(String id) {
        // A key the Localizer cannot resolve comes back as the key itself: a missing ma_x returns
        // ma_x.
        String str = strings.getString(id);
        if (str != null) return str;
        return id;
    }

    @JavascriptInterface
    public String getStringInLang(final String id, final String lang) {
        // Same fallback as getStringFromRes, but in the requested language.
        String str = strings.getStringInLang(id, lang);
        if (str != null) return str;
        return id;
    }

    @JavascriptInterface
    public String getSurveyDisplayMode() {
        // Falls back to the default from the app resources when the preference was never set.
        return sharedPreferences.getString("pref_survey_display", surveyActivity.getString(R.string.pref_survey_display_default));
    }

    @JavascriptInterface
    public String getSurveyId() {
        return surveyActivity.surveyId;
    }

    @JavascriptInterface
    public String getSurveyNavigationMode() {
        String val = "buttons";
        // Swipes unless the pref_swipes preference is set to false; it defaults to true.
        if (sharedPreferences.getBoolean("pref_swipes", true)) val = "swipes";
        return val;
    }

    @JavascriptInterface
    public String getSurveyParameter() {
        // Passes through the parameter the activity holds.
        return surveyActivity.getParam();
    }

    @JavascriptInterface
    public String getSurveySummary() {
        return SurveyFileStore.getSurveySummary(getProfileId(), getSurveyId());
    }

    /**
     * Same chunked reading as getProtoXML, but over the survey XML. An empty stream returns ""
     * before reads is raised, so the next call opens the stream again.
     */
    @JavascriptInterface
    public String getSurveyXML() {
        // try to access the set of files only on the first read
        if (reads == 0) {
            // are we dealing with encrypted profiles?
            if (BaseApplication.getInstance().isProfilesEncrypted()) {
                // then we'll need a decrypted stream with unicode label
                try {
                    XMLStream = new InputStreamReader(
                            EncryptedStreams.decryptStream(SurveyFileStore.openSurveyStream(getProfileId(), getSurveyId())),
                            "UTF-8"
                    );
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                // we'll take plain version in case of unencrypted profiles
                XMLStream = SurveyFileStore.openSurveyReader(getProfileId(), getSurveyId());
            }
            buf = new char[BUFFER_SIZE];
            try {
                // A read of -1 at the very start means the file has no content.
                if ((countRead = XMLStream.read(buf)) == -1) {
                    return "";
                } else if (countRead < BUFFER_SIZE) buf[countRead] = 0;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // register the first read
            reads++;
        }
        // On later calls before a reset this returns the chunk last loaded by
        // getXMLHasMoreInStream.
        return new String(buf, 0, countRead);
    }

    @JavascriptInterface
    public void getSurveys(final int callbackId) {
        // Serializes every survey in the profile's inbox on a pool thread and calls back with
        // (true, JSON) or (false, error message).
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            public String output;
            public Exception error;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    InboxStore inboxStore = InboxStore.getInstance();

                    Inbox inbox = inboxStore.getInbox(getProfileId());
                    ArrayList<Survey> surveys = inbox.getSurveys();

                    Gson j = new Gson();
                    output = j.toJson(surveys);
                } catch (Exception e) {
                    error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (error != null) {
                    executeOSMCallback(callbackId, false, ErrorMessages.forException(error));
                } else {
                    executeOSMCallback(callbackId, true, output);
                }
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @JavascriptInterface
    public String getTempleteSurveyId() {
        // Returns the template survey id of the activity's survey.
        return surveyActivity.survey.getTempleteSurveyId();
    }

    @JavascriptInterface
    public String getTheme() {
        return "";
    }

    @JavascriptInterface
    public String getThemeCss() {
        // Points at themeUpdate.css under the storage path inside the storage directory, served
        // through the content authority.
        final String name = BaseApplication.getStoragePath() + "themeUpdate.css";
        final File dest = new File(FileUtils.getStorageDir(), name);
        // A random UUID query makes each returned URL distinct, so a copy of an earlier stylesheet
        // is not matched by URL.
        return BaseApplication.getContentAuthority() + dest.getPath() + "?" + UUID.randomUUID().toString();
    }

    @JavascriptInterface
    public String getUILanguage() {
        final Language language = Localizer.getInstance().getCurrentLanguage();
        // Null when no current language is set; otherwise its code.
        if (language == null) return null;
        return language.getCode();
    }

    @JavascriptInterface
    public String getUserAgent() {
        return BaseApplication.getUserAgent();
    }

    @JavascriptInterface
    public String getUsername() {
        return surveyActivity.survey.getProfile().getUsername();
    }

    @JavascriptInterface
    public String getUsersLanguage() {
        String lang = OfficeSettings.getInstance().getLanguageOverride();
        // The office language override is lowercased with a fixed locale, so EN becomes en on any
        // device; no override gives "".
        return lang != null ? lang.toLowerCase(Locale.US) : "";
    }

    @JavascriptInterface
    public String getVersionCode() {
        // The numeric version code is returned as a string.
        return "" + BaseApplication.getVersionCode();
    }

    @JavascriptInterface
    public String getVideoMeta(String uri) {
        return surveyActivity.filePickHelper.loadMetadata(uri);
    }

    @JavascriptInterface
    public String getViewState() {
        // Loads the state written by appendViewState or overwriteViewState, using the same
        // encrypted-format flag.
        return SurveyFileStore.loadViewState(getProfileId(), getSurveyId(), surveyActivity.survey.getProfile().isEncrytedFileFormatV2());
    }

    /**
     * Loads the next chunk of whichever XML stream getSurveyXML or getProtoXML opened. It returns
     * true when chars were read, and the page then calls the same getter again to fetch the chunk,
     * because reads is no longer 0. At the end, or on a read error, it closes the stream and
     * resets reads and buf so the next getter call starts again from the start of the file. Page
     * loop: text = getSurveyXML(); while (getXMLHasMoreInStream()) text += getSurveyXML().
     */
    @JavascriptInterface
    public boolean getXMLHasMoreInStream() {
        // check if XML input is opened at all
        if (XMLStream == null) return false;

        // XML stream opened, try to read again
        try {
            // A positive count means more data; a read of 0 or -1 falls through to the reset
            // below.
            if ((countRead = XMLStream.read(buf)) > 0) {
                if (countRead < BUFFER_SIZE) buf[countRead] = 0;
                reads++;
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // nothing more in here
        try {
            XMLStream.close();
            XMLStream = null;
            reads = 0;
            buf = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void handleResultFromUpload(int requestCode, int resultCode, Intent data) {
        // A non-OK result, or OK without a data Uri, is treated as a cancel and answers the
        // pending callback with null.
        if (resultCode != Activity.RESULT_OK) {
            handleResultFromUploadCanceled();
        } else if (data == null || data.getData() == null) {
            handleResultFromUploadCanceled();
        } else {
            handleResultFromUploadUri(data.getData());
        }
    }

    @JavascriptInterface
    public void hideLoadingDialog() {
        surveyActivity.dismissProgressDialog();
    }

    @JavascriptInterface
    public void hideSoftKeyboard() {
        surveyActivity.hideKeyboard();
    }

    @JavascriptInterface
    public void incrementSuspendCounter() {
        // increase syspend counter
        surveyActivity.survey.incrementSuspendCount();
    }

    @JavascriptInterface
    public String isInPracticeMode() {
        // Returns the text true or false rather than a boolean.
        return (surveyActivity.isPracticeMode()) ? "true" : "false";
    }

    @JavascriptInterface
    public boolean isLoadPredefinedOnly() {
        // Returns the survey's load-predefined-only flag.
        return surveyActivity.survey.isLoadPredefinedOnly();
    }

    @JavascriptInterface
    public String isPlannedDatePassed() {
        // Returns the text true or false, like isInPracticeMode.
        return surveyActivity.survey.isPlannedDatePassed() ? "true" : "false";
    }

    /**
     * Returns information whether this profile is quotas supported.
     */
    @JavascriptInterface
    public boolean isQuotasSupport() {
        // Reads the quota support flag from the profile's inbox; finish() uses it to decide
        // whether to record a completion.
        return InboxStore.getInstance().getInbox(getProfileId()).isQuotasSupport();
    }

    @JavascriptInterface
    public String isStartDatePassed() {
        // Returns the text true or false.
        return surveyActivity.survey.isStartDatePassed() ? "true" : "false";
    }

    @JavascriptInterface
    public boolean isWebdebuggingEnabled() {
        // Web debugging is reported as on exactly when the app is in test mode.
        return BaseApplication.isTestMode();
    }

    /**
     * Writes unquoted keys, giving a JavaScript object literal such as
     * {latitude:51.5,longitude:-0.12,accuracy:12.0,timestamp:1700000000000} rather than strict
     * JSON.
     */
    public String locationToJSON(Location l) {
        StringBuilder b = new StringBuilder();
        b.append("{latitude:").append(l.getLatitude()).append(",");
        b.append("longitude:").append(l.getLongitude()).append(",");
        b.append("accuracy:").append(l.getAccuracy()).append(",");
        // A fix time of zero is replaced by the current time, so the timestamp is never 0.
        b.append("timestamp:").append(l.getTime() == 0 ? System.currentTimeMillis() : l.getTime()).append("}");
        return b.toString();
    }

    /**
     * Detaches the player listener and drops the activity reference; every method that touches
     * surveyActivity needs it, so this must be the last call on the instance.
     */
    public void manualDestroy() {
        // NULL the reference to the related activity
        audioPlayer.setOnCompletionListener(null);
        surveyActivity = null;
    }

    @JavascriptInterface
    public String openAncillaryWebViewInstance(String url) {
        // Without settings the toolbar close button stays hidden.
        return openAncillaryWebViewInstance(url, null);
    }

    /**
     * Returns ALREADY OPENED while a second WebView is open and "" once opening has been queued.
     * The flag is set before posting to the UI thread, so a second call arriving before the view
     * appears is also refused.
     */
    @JavascriptInterface
    public String openAncillaryWebViewInstance(final String url, final String settings) {
        if (ancillaryWebViewOpened) {
            return "ALREADY OPENED";
        }

        ancillaryWebViewOpened = true;
        surveyActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ancillaryWebViewOpen(url, settings);
            }
        });
        return "";
    }

    @JavascriptInterface
    public void openSurvey(String surveyId, String protoId, boolean discardSurvey) {
        // prepare the id locally
        Inbox inbox = InboxStore.getInstance().getInbox(getProfileId());
        // The id is tried as a local id first and then as a server id, which is mapped to the
        // local one; an id matching neither is passed on unchanged.
        Survey survey = inbox.getSurveyById(surveyId);
        if (survey == null) {
            survey = inbox.getSurveyByServerId(surveyId);
            if (survey != null) surveyId = survey.getId();
        }
        // pass the attributes to the setResult metod
        surveyActivity.setSurveyResult(surveyId, protoId, discardSurvey);
        // close the current activity
        finish();
    }

    @JavascriptInterface
    public void overwriteViewState(String content) {
        // Clearing first makes the stored view state equal to the given content alone.
        SurveyFileStore.clearViewState(getProfileId(), getSurveyId());
        SurveyFileStore.writeViewState(getProfileId(), getSurveyId(), content, surveyActivity.survey.getProfile().isEncrytedFileFormatV2());
    }

    @JavascriptInterface
    public void playAudio(String data) {
        // get the file we're trying to play
        AttachmentStore attachmentStore = AttachmentStore.getInstance();
        // The data argument is the attachment key; the file path comes from FileStore according to
        // whether the file is internal.
        HashMap<String, AttachmentImage> attachments = attachmentStore.getAttachments(surveyActivity.profileId, surveyActivity.surveyId);
        AttachmentImage ai = attachments.get(data);
        File file = FileStore.getFile(ai.isInternalFile(), ai.getFilename());
        audioPlayer.setDataSource(file.getPath());
        // Completion is reported through the listener set in the constructor.
        audioPlayer.play();
    }

    /**
     * Launches the video player with options from the JSON. Without a non-empty filePath nothing
     * starts. Missing options default to startTime 0, every flag true, no callback and
     * closeActivity as the end action. Malformed JSON is printed and nothing starts. The return
     * value is always null.
     */
    @JavascriptInterface
    public String playVideo(String data) {
        try {
            JSONObject jsObject = new JSONObject(data);
            if (!jsObject.has("filePath") || jsObject.getString("filePath") == null || jsObject.getString("filePath").isEmpty())
                return null;

            String filePath = jsObject.getString("filePath");
            Intent myIntent = new Intent(surveyActivity, VideoPlayerActivity.class);

            int startTime = 0;
            if (jsObject.has("startTime")) {
                startTime = jsObject.getInt("startTime");
            }

            boolean showMediaController = true;
            if (jsObject.has("showMediaController")) {
                showMediaController = jsObject.getBoolean("showMediaController");
            }

            boolean shouldHaveFF = true;
            if (jsObject.has("shouldHaveFF")) {
                shouldHaveFF = jsObject.getBoolean("shouldHaveFF");
            }

            boolean canBeStopped = true;
            if (jsObject.has("canBeStopped")) {
                canBeStopped = jsObject.getBoolean("canBeStopped");
            }

            boolean showInFullScreen = true;
            if (jsObject.has("showInFullScreen")) {
                showInFullScreen = jsObject.getBoolean("showInFullScreen");
            }

            boolean showInImmersiveMode = true;
            if (jsObject.has("showInImmersiveMode")) {
                showInImmersiveMode = jsObject.getBoolean("showInImmersiveMode");
            }

            boolean showLoading = true;
            if (jsObject.has("showLoading")) {
                showLoading = jsObject.getBoolean("showLoading");
            }

            String callback = null;
            if (jsObject.has("callback")) {
                callback = jsObject.getString("callback");
            }

            String whatToDoInTheEnd = "closeActivity";
            if (jsObject.has("whatToDoInTheEnd")) {
                whatToDoInTheEnd = jsObject.getString("whatToDoInTheEnd");
            }

            myIntent.putExtra("startTime", startTime);
            myIntent.putExtra("filePath", filePath);
            myIntent.putExtra("showMediaController", showMediaController);
            myIntent.putExtra("shouldHaveFF", shouldHaveFF);
            myIntent.putExtra("canBeStopped", canBeStopped);
            myIntent.putExtra("showInFullScreen", showInFullScreen);
            myIntent.putExtra("showInImmersiveMode", showInImmersiveMode);
            myIntent.putExtra("showLoading", showLoading);
            myIntent.putExtra("callback", callback);
            myIntent.putExtra("whatToDoInTheEnd", whatToDoInTheEnd);

            // The player is started for a result under SurveyActivity.VIDEO_PLAYER, so the
            // activity receives the outcome.
            surveyActivity.startActivityForResult(myIntent, SurveyActivity.VIDEO_PLAYER);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @JavascriptInterface
    public void putSessionAction(String action, String details) {
        // Passes the action and details to SessionLogger; saveSessionData flushes them.
        SessionLogger.logEvent(action, details);
    }

    /**
     * Delete a dataset entry.
     *
     * @param callbackId the id of the callback
     * @param dataset    the name of the data set
     * @param sqlQuery   the SQL query for data deletion
     */
    @JavascriptInterface
    public void rawDatasetDelete(final int callbackId, final String dataset, final String sqlQuery) {
        // The dataset name must match a profile resource, otherwise the error callback gets No
        // such resource. On success the callback gets the number of deleted records.
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            private Exception error;

            private Integer deletedRecord;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Resource resource = checkResourceExists(dataset);
                    deletedRecord = surveyActivity.getSurveyDbSession().delete(resource, sqlQuery);
                } catch (Exception e) {
                    this.error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void _result) {
                if (error != null) {
                    executeOSMCallback(callbackId, false, ErrorMessages.forException(error));
                } else {
                    executeOSMCallback(callbackId, true, deletedRecord);
                }
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Return the column names of the given data set.
     *
     * @param callbackId the id for js to call back to
     * @param dataset    the name of the data set
     */
    @JavascriptInterface
    public void rawDatasetGetColumns(final int callbackId, final String dataset) {
        // Calls back with only the column names in resource order, such as ["id","name"].
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            public String output;
            public Exception error;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Resource resource = checkResourceExists(dataset);
                    ArrayList<RawDataSetColumn> cols = resource.getColumns();
                    ArrayList<String> colNames = new ArrayList<>();
                    for (RawDataSetColumn col : cols) {
                        colNames.add(col.getName());
                    }
                    output = new Gson().toJson(colNames);
                } catch (Exception e) {
                    this.error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void _result) {
                if (error != null) {
                    executeOSMCallback(callbackId, false, ErrorMessages.forException(error));
                } else {
                    executeOSMCallback(callbackId, true, output);
                }
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Inert data in jsonObject into the given dataset.
     *
     * @param callbackId     the id to call back to from javascript
     * @param dataset        the name of the dataset
     * @param jsonDataObject an JSON object representing the data as key-value pairs
     */
    @JavascriptInterface
    public void rawDatasetInsert(final int callbackId, final String dataset, final String jsonDataObject) {
        // On success the callback value is the JSON text true; the inserted data itself is not
        // echoed back.
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            public String output;
            public Exception error;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Resource resource = checkResourceExists(dataset);
                    surveyActivity.getSurveyDbSession().insert(resource, jsonDataObject);
                    output = new Gson().toJson(true);
                } catch (Exception e) {
                    this.error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void _result) {
                if (error != null) {
                    executeOSMCallback(callbackId, false, ErrorMessages.forException(error));
                } else {
                    executeOSMCallback(callbackId, true, output);
                }
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Perform an select operation and return all results.
     *
     * @param callbackId the id for js to call back to
     * @param dataset    the name of the data set
     * @param sqlQuery   the sql query to select the records
     * @param paramsJson json array of parameters for SQL query placeholders
     */
    @JavascriptInterface
    public void rawDatasetSelect(final int callbackId, final String dataset, final String sqlQuery, final String paramsJson) {
        // The parameter JSON fills the query's placeholders; each result row comes back as a
        // name-to-value map in a JSON array.
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            public String output;
            public Exception error;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Resource resouce = checkResourceExists(dataset);
                    ArrayList<HashMap<String, Object>> results = surveyActivity.getSurveyDbSession().select(resouce, sqlQuery, paramsJson);
                    Gson j = new Gson();
                    output = j.toJson(results);
                } catch (Exception e) {
                    this.error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void _result) {
                if (error != null) {
                    executeOSMCallback(callbackId, false, ErrorMessages.forException(error));
                } else {
                    executeOSMCallback(callbackId, true, output);
                }
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * @param callbackId the js callback id
     * @param categoryId the category used for the test insert
     * @param itemId     the item used for the test insert
     */
    @JavascriptInterface
    public void rawDatasetTestInsert(final int callbackId, final String categoryId, final int itemId) {
        // Unlike the other dataset methods, no resource lookup happens first; the session's
        // testInsert result is passed to the callback as JSON.
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            public String output;
            public Exception error;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    long results = surveyActivity.getSurveyDbSession().testInsert(categoryId, itemId);
                    Gson j = new Gson();
                    output = j.toJson(results);
                } catch (Exception e) {
                    this.error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void _result) {
                if (error != null) {
                    executeOSMCallback(callbackId, false, ErrorMessages.forException(error));
                } else {
                    executeOSMCallback(callbackId, true, output);
                }
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Update a dataset entry.
     *
     * @param callbackId    the id of the callback
     * @param sqlQuery      the SQL query for data update
     * @param paramsKeyPair json array of parameters for SQL query placeholders
     */
    @JavascriptInterface
    public void rawDatasetUpdate(final int callbackId, final String dataset, final String sqlQuery, final String paramsKeyPair) {
        // Resolves the dataset resource first, then calls back with the number of updated records.
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            private Exception error;

            private Integer updatedRecord;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Resource resource = checkResourceExists(dataset);
                    updatedRecord = surveyActivity.getSurveyDbSession().update(resource, sqlQuery, paramsKeyPair);
                } catch (Exception e) {
                    this.error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void _result) {
                if (error != null) {
                    executeOSMCallback(callbackId, false, ErrorMessages.forException(error));
                } else {
                    executeOSMCallback(callbackId, true, updatedRecord);
                }
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the CSV resource with the same format, charset detection and filter as dbLoadCSV, but
     * returns the matching rows as a JSON array of arrays instead of storing them. Lines a,b and
     * c,d give [["a","b"],["c","d"]], and the filter {"1":"d"} gives [["c","d"]]. A missing
     * resource or any failure gives "".
     */
    @JavascriptInterface
    public String readCSVResource(String filename, String _where) {
        CSVParser parser = null;
        try {
            Set<Map.Entry<Integer, String>> where = null;
            if (_where != null && !_where.equals("")) {
                Gson json = new Gson();
                Type searchType = new TypeToken<HashMap<Integer, String>>() {
                }.getType();
                HashMap<Integer, String> res = json.fromJson(_where, searchType);
                where = res.entrySet();
            }
            Profile profile = surveyActivity.survey.getProfile();
            InboxStore inboxStore = InboxStore.getInstance();
            Inbox inbox = inboxStore.getInbox(profile.getId());
            Resource res = inbox.getResource(filename);
            if (res == null) {
                return "";
            } else {

                FileInputStream stream = FileUtils.openFile("/" + res.getFilename());

                CSVFormat format = CSVFormat.DEFAULT.withHeader("Header", "dsf").withEscape('\\').withQuote(null).withQuoteMode(QuoteMode.NONE);
                BOMInputStream fi = new BOMInputStream(stream);
                ByteOrderMark bom = fi.getBOM();
                final String charsetName = bom == null ? "UTF-8" : bom.getCharsetName();
                InputStreamReader myInputStreamReader = new InputStreamReader(fi, charsetName);
                parser = new CSVParser(myInputStreamReader, format, 0, 0);
                ArrayList<String[]> map = new ArrayList<String[]>();
                for (CSVRecord row : parser) {
                    if (where != null && where.size() != 0) {
                        boolean toWrite = true;
                        for (Map.Entry<Integer, String> field : where) {
                            if (!row.get(field.getKey()).equals(field.getValue())) {
                                toWrite = false;
                                break;
                            }
                        }
                        // A row is kept only when every filter entry matches its indexed field
                        // exactly.
                        if (toWrite) map.add(CSVRecordToArray(row));
                    } else map.add(CSVRecordToArray(row));
                }
                parser.close();

                Gson j = new Gson();
                return j.toJson(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(parser);
        }
        return "";
    }

    @JavascriptInterface
    public void restoreSurvey() {
        InboxStore inboxStore = InboxStore.getInstance();
        Inbox inbox = inboxStore.getInbox(surveyActivity.profileId);
        Survey originalSurvey = inbox.getSurveyById(surveyActivity.surveyId);
        if (surveyActivity.survey != originalSurvey) {
            int idx = inbox.surveys.indexOf(originalSurvey);
            inbox.surveys.set(idx, surveyActivity.survey);
        }
    }

    @JavascriptInterface
    public void saveInbox() {
        InboxStore inboxStore = InboxStore.getInstance();
        // Writes the whole inbox of the profile, including every in-memory change made through
        // other bridge calls.
        inboxStore.saveInbox(getProfileId());
    }

    @JavascriptInterface
    public void saveSessionData() {
        // Writes the events collected by putSessionAction for this survey; failures are printed
        // and ignored.
        try {
            // try the session logger
            SessionLogger.flushSession(surveyActivity.profileId, surveyActivity.surveyId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void scanBarcode(String callback) {
        try {
            // The regex set by scanBarcodeSetRegexFilter, or null, goes with each scan request.
            surveyActivity.startBarcodeScan(callback, mScanBarcodeRegex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void scanBarcodeDirectOk(String value) {
        // not used at the moment
    }

    @JavascriptInterface
    public void scanBarcodeSetRegexFilter(String regex) {
        mScanBarcodeRegex = regex;
    }

    /**
     * Logs first, then on the UI thread counts the screen-out, stops the timers, saves and
     * discards without increasing the discard counter.
     */
    @JavascriptInterface
    public void screenOut() {
        ActivityLog.log(surveyActivity.survey.getProfile().getId(), surveyActivity.survey.getIdForLogs(), "SCREENOUT", "Survey is screened out.");
        surveyActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // For a non-practice temporary (or formerly temporary) survey with a non-empty
                    // template id, the screen-out is counted on the template survey, which is
                    // marked saved; otherwise on this survey.
                    if ((surveyActivity.survey.isTemp() || surveyActivity.survey.wasTemp()) && surveyActivity.survey.getTempleteSurveyId() != null && !surveyActivity.survey.isPractice() && !"".equals(surveyActivity.survey.getTempleteSurveyId())) {
                        InboxStore inboxStore = InboxStore.getInstance();
                        Inbox inbox = inboxStore.getInbox(getProfileId());
                        Survey templateSurvey = inbox.getSurveyById(surveyActivity.survey.getTempleteSurveyId());
                        templateSurvey.addScreenOut();
                        templateSurvey.saved = true;
                    } else {
                        surveyActivity.survey.addScreenOut();
                    }
                    stopActiveTime();
                    saveInbox();
                    // discardSurvey stops the timers and saves the inbox again after its own reset
                    // or removal.
                    discardSurvey(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void setAlertOkButton(String buttonText) {
        // Sets the text of the activity's alert OK button.
        surveyActivity.setAlertButtonText(buttonText);
    }

    @JavascriptInterface
    public void setAlertTitle(String title) {
        surveyActivity.setAlertTitle(title);
    }

    @JavascriptInterface
    public void setAllowPickFileAttachment(boolean allow) {
        // The allow flag is forwarded to the activity's setVolumeKeysEnabled.
        surveyActivity.setVolumeKeysEnabled(allow);
    }

    @JavascriptInterface
    public void setAttachmentKeysJSON(String keys) {
        AttachmentStore attachmentStore = AttachmentStore.getInstance();
        // The keys text is stored unchanged by the attachment store for this survey.
        attachmentStore.setAttachmentKeys(surveyActivity.profileId, surveyActivity.surveyId, keys);
    }

    @JavascriptInterface
    public void setBackButtonPressedCallback(String callback) {
        // Stores the script the activity runs when back is pressed.
        surveyActivity.backButtonCallback = callback;
    }

    /**
     * Accepts a camera index from 0 to the camera count minus one and stores the original string:
     * with two cameras, 1 is accepted, while 2 and x return false.
     */
    @JavascriptInterface
    public boolean setDefaultBarcodeCamera(String camera) {
        int cameraId = -1;
        try {
            cameraId = Integer.parseInt(camera);
            int cameras = Camera.getNumberOfCameras();
            if (cameraId >= 0 && cameraId < cameras) {
                surveyActivity.setScanCameraId(camera);
                return true;
            } else {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean setDefaultBarcodeCameraByFacing(String facing) {
        // Trims and lowercases the facing name, checks it with CameraHelper, then picks the first
        // camera whose facing name matches it; the chosen index goes through
        // setDefaultBarcodeCamera, so its range check applies too.
        if (facing == null) return false;
        String normalized = facing.trim().toLowerCase();
        if (!CameraHelper.isValidFacing(normalized)) return false;

        ArrayList<Camera.CameraInfo> infos = CameraHelper.getCameraInfos();
        if (infos.isEmpty()) return false;

        for (int i = 0; i < infos.size(); i++) {
            String cameraFacing = CameraHelper.facingName(infos.get(i).facing);
            if (normalized.equals(cameraFacing)) {
                return setDefaultBarcodeCamera(Integer.toString(i));
            }
        }
        return false;
    }

    @JavascriptInterface
    public void setDefaultScanner(String barcodeScannerToUse) {
        // Passes the scanner choice to the activity as given.
        surveyActivity.setScanBarcodeMode(barcodeScannerToUse);
    }

    /**
     * Replaces all stored locations of the survey with the parsed list; malformed JSON is printed
     * and leaves the stored list unchanged.
     */
    @JavascriptInterface
    public void setGeoLocations(String geoLocationsJSON) {
        try {
            Gson json = new Gson();
            Type t = new TypeToken<ArrayList<GeoLocation>>() {
            }.getType();

            ArrayList<GeoLocation> list = json.fromJson(geoLocationsJSON, t);

            InboxStore inboxStore = InboxStore.getInstance();
            inboxStore.replaceGeoLocations(getProfileId(), getSurveyId(), list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void setLoadPredefinedOnly(boolean input) {
        // The flag is written to storage straight away by saving the whole inbox.
        surveyActivity.survey.setLoadPredefinedOnly(input);
        InboxStore inboxStore = InboxStore.getInstance();
        inboxStore.saveInbox(getProfileId());
    }

    @JavascriptInterface
    public void setLocalShopperNote(String note) {
        // Like setLoadPredefinedOnly, the note is persisted at once by saving the inbox.
        surveyActivity.survey.setLocalShopperNote(note);
        InboxStore inboxStore = InboxStore.getInstance();
        inboxStore.saveInbox(getProfileId());
    }

    /**
     * Stores the callback on the activity and also sets it as a string on the page's swipes
     * object; escape here and unescape in the script keep the text intact inside the double-quoted
     * literal.
     */
    @JavascriptInterface
    public void setOnSwipeLeftCallback(final String callback) {
        surveyActivity.swipeLeftCallback = callback;
        surveyActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String escapedCallback = RequestUtil.escape(callback);
                String script = "swipes.onSwipeLeft=unescape(\"" + escapedCallback + "\")";
                surveyActivity.evaluateJs(script);
            }
        });
    }

    @JavascriptInterface
    public void setOnSwipeRightCallback(final String callback) {
        // Same as the left-swipe handler, for swipes.onSwipeRight.
        surveyActivity.swipeRightCallback = callback;
        surveyActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String escapedCallback = RequestUtil.escape(callback);
                String script = "swipes.onSwipeRight=unescape(\"" + escapedCallback + "\")";
                surveyActivity.evaluateJs(script);
            }
        });
    }

    @JavascriptInterface
    public void setOnVolumeKeyCallback(String callback) {
        // Stores the script the activity runs on a volume key press; clearOnVolumeKeyCallback sets
        // it back to "".
        surveyActivity.volumeKeyCallback = callback;
    }

    @JavascriptInterface
    public void setOrientationChangeCallback(String callback) {
        // Stores the script the activity runs on an orientation change.
        surveyActivity.orientationCallback = callback;
    }

    /**
     * Changes the flag on the inbox's survey object without saving; it is written on a later
     * saveInbox and read by finish() when recording a quota completion. A logging failure is
     * swallowed, other failures are rethrown to the bridge.
     */
    @JavascriptInterface
    public void setShouldSubmitOnCompleted(boolean value) {
        try {
            InboxStore inboxStore = InboxStore.getInstance();
            Inbox inbox = inboxStore.getInbox(surveyActivity.profileId);
            Survey survey = inbox.getSurveyById(surveyActivity.surveyId);
            survey.setShouldSubmitOnCompleted(value);
            try {
                ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "DONE", "Setting completed to " + value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @JavascriptInterface
    public void setSurveyXML(String xml) {
        InboxStore inboxStore = InboxStore.getInstance();
        Inbox inbox = inboxStore.getInbox(surveyActivity.profileId);
        Survey survey = inbox.getSurveyById(surveyActivity.surveyId);
        // The raw XML is written to the survey file first, then the survey object in the inbox
        // keeps the post-field form derived from the same text.
        SurveyFileStore.writeSurveyXml(getProfileId(), getSurveyId(), xml);
        survey.setParsedXML(SurveyFileStore.toPostFields(xml));
    }

    @JavascriptInterface
    public void setWarningsCount(String value) {
        // Text that is not an integer is printed and leaves the warning count as it was.
        try {
            int count = Integer.parseInt(value);
            surveyActivity.survey.setWarnings(count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public boolean shouldCheckIfAfterStartDate() {
        InboxStore inboxStore = InboxStore.getInstance();
        Inbox inbox = inboxStore.getInbox(getProfileId());
        // Returns the inbox's start-date check flag.
        return inbox.getShouldCheckIfAfterStartDate();
    }

    @JavascriptInterface
    public void showDatePicker(String callback) {
        Calendar cal = Calendar.getInstance();
        // Opens on today's date; Calendar months are zero-based, so January is passed as 0.
        showDatePicker(callback, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    @JavascriptInterface
    public void showDatePicker(String callback, int year, int month, int day) {
        // The values are passed as received, so the month argument uses the same numbering as the
        // caller's.
        surveyActivity.showDatePicker(callback, year, month, day);
    }

    @JavascriptInterface
    public void showLoadingDialog(String title) {
        // Shows the activity's loading dialog; hideLoadingDialog and finish() dismiss it.
        surveyActivity.showLoadingDialog(title);
    }

    @JavascriptInterface
    public void showTimePicker(String callback) {
        Calendar cal = Calendar.getInstance();
        // Opens at the current time with the hour in 24-hour form, 0 to 23.
        showTimePicker(callback, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    @JavascriptInterface
    public void showTimePicker(String callback, int hour, int minutes) {
        // The hour and minute are passed as received.
        surveyActivity.showTimePicker(callback, hour, minutes);
    }

    @JavascriptInterface
    synchronized public boolean startAudioRecording(String fileName) {
        // Records with no metadata.
        return startAudioRecording(fileName, null);
    }

    /**
     * Returns false without recording when fieldwork is enabled, when the name is invalid
     * (logged), when the audio permission is missing (it is requested, and the page must call
     * again), or when a recording is already running. The recorder lives in the static
     * SurveyActivity.heartBeat, so only one recording can run at a time. Synchronized so the check
     * and the assignment of heartBeat cannot interleave between two calls on this instance.
     */
    @JavascriptInterface
    synchronized public boolean startAudioRecording(String fileName, String metadata) {
        // respect specific settings for the fieldwork enabled profiles
        if (OfficeSettings.getInstance().isFieldworkEnabled()) {
            // block recording, we do not permit to record anything
            // for the fieldwork enabled profiles
            return false;
        }

        if (FileNameValidator.isInvalidName(fileName)) {
            ActivityLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(),
                    "AUDIO R", "Invalid filename: " + fileName);

            return false;
        }

        // Check if we have permission to record audio. If not request access and return.
        // The JS will need to try again.
        if (!surveyActivity.audioPermissionHelper.hasPermission()) {
            surveyActivity.audioPermissionHelper.requestPermissions();
            return false;
        }

        if (SurveyActivity.heartBeat != null) {
            ActivityLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), "AUDIO R",
                    "Already recording. Filename requested: " + fileName);
            return false;
        }

        try {
            SurveyActivity.heartBeat = new AudioRecorder(surveyActivity.survey, fileName, metadata);

            // A recorder error is logged and heartBeat cleared, so a new recording can start
            // afterwards.
            SurveyActivity.heartBeat.setErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    ActivityLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(),
                            "AUDIO R", "Error during recording: " + what + " " + extra);

                    SurveyActivity.heartBeat = null;
                }
            });

            // The result of start() is returned as the success flag.
            return SurveyActivity.heartBeat.start();
        } catch (Exception e) {
            e.printStackTrace();

            ActivityLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(),
                    "AUDIO R", "Error on start. " + ErrorMessages.forException(e));

            // Any failure while creating or starting clears heartBeat, so the recorder slot is
            // free again.
            SurveyActivity.heartBeat = null;
        }

        return false;
    }

    @JavascriptInterface
    public void startVideoRecorder() {
        Intent intent = new Intent(surveyActivity, VideoRecorder.class);
        // Starts the video recorder activity without asking for a result.
        surveyActivity.startActivity(intent);
    }

    @JavascriptInterface
    public void stopActiveTime() {
        // Stops both the active-time and the total-time timers of the survey.
        surveyActivity.survey.activeTimeStop();
        surveyActivity.survey.totalTimeStop();
    }

    @JavascriptInterface
    public void stopAudio() {
        // Stops playback started by playAudio.
        audioPlayer.stop();
    }

    /**
     * Saves the running recording and frees the recorder slot; on failure the error is logged and
     * the slot freed anyway, so a new recording is not blocked. finish() calls this before
     * closing.
     */
    @JavascriptInterface
    public void stopAudioRecording() {
        try {
            if (SurveyActivity.heartBeat != null) {
                SurveyActivity.heartBeat.stopAndSave();
                SurveyActivity.heartBeat = null;
            }
        } catch (Exception e) {
            e.printStackTrace();

            ActivityLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), "A RECORD",
                    "Error on stop. " + ErrorMessages.forException(e));

            SurveyActivity.heartBeat = null;
        }
    }

    @JavascriptInterface
    public void testCrash() {
        // Only calls finish() on the activity.
        surveyActivity.finish();
    }

    /**
     * Opens the text box activity on the UI thread. While returningFromBackground is set, as it is
     * while an earlier text box is open, the call is dropped. Extras are optional JSON giving rule
     * type, done text, hint text and a single-line flag with defaults. The callback is stored on
     * the activity to receive the result.
     */
    @JavascriptInterface
    public void textBox(final String value, final String title, final String callback, final String extras) {
        surveyActivity.runOnUiThread(new Runnable() {

            @SuppressLint("NewApi")
            @Override
            public void run() {
                try {
                    if (surveyActivity.returningFromBackground) return;

                    String json = extras;

                    if (json == null || "".equals(json))
                        json = "{}";

                    // Malformed extras throw here, before the flag is set, so a bad call does not
                    // block later text boxes.
                    JSONObject jsonObj = new JSONObject(json);

                    // block activity from being notified before we actually return
                    surveyActivity.returningFromBackground = true;
                    surveyActivity.textBoxCallback = callback;

                    Intent intent = new Intent(surveyActivity, TextBoxActivity.class);

                    intent.putExtra("EXTRAKEY_VALUE", value);
                    intent.putExtra("EXTRAKEY_TITLE", title);
                    intent.putExtra("EXTRAKEY_RULETYPE", jsonObj.optInt("ruleType", 0));
                    intent.putExtra("EXTRAKEY_STRING_DONE", jsonObj.optString("doneString", ""));
                    intent.putExtra("EXTRAKEY_STRING_HINT", jsonObj.optString("hintString", ""));
                    intent.putExtra("EXTRAKEY_SINGLE_LINE", jsonObj.optBoolean("singleLine", false));

                    // The static instance reference is set before launching the text box activity.
                    SurveyActivity.instance = surveyActivity;

                    surveyActivity.startActivityForResult(intent, SurveyActivity.TEXT_BOX);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void textBoxAt(int top, int left, int width, int height, final String value, final String title, int ruleType, final String callback, String doneString, String hintString) {
        // Calls textBoxAtC with both alignments set to 0.
        textBoxAtC(top, left, width, height, 0, 0, value, title, ruleType, callback, doneString, hintString);
    }

    /**
     * The position, size and alignment arguments are not put into the intent; only the value,
     * title, rule type, done text and hint text reach the text box activity. The same flag check
     * as textBox applies.
     */
    @JavascriptInterface
    public void textBoxAtC(int top, int left, final int width, int height, int align, int valign, final String value, final String title, final int ruleType, final String callback, final String doneString, final String hintString) {
        surveyActivity.runOnUiThread(new Runnable() {

            @SuppressLint("NewApi")
            @Override
            public void run() {
                try {
                    if (surveyActivity.returningFromBackground) return;

                    // block activity from being notified before we actually return
                    surveyActivity.returningFromBackground = true;
                    surveyActivity.textBoxCallback = callback;

                    Intent intent = new Intent(surveyActivity, TextBoxActivity.class);

                    intent.putExtra("EXTRAKEY_VALUE", value);
                    intent.putExtra("EXTRAKEY_TITLE", title);
                    intent.putExtra("EXTRAKEY_RULETYPE", ruleType);
                    intent.putExtra("EXTRAKEY_STRING_DONE", doneString);
                    intent.putExtra("EXTRAKEY_STRING_HINT", hintString);

                    SurveyActivity.instance = surveyActivity;
                    surveyActivity.startActivityForResult(intent, SurveyActivity.TEXT_BOX);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Converts a 3x3 rotation matrix given as nine floats in row-major order into an axis and an
     * angle in radians; only the first nine entries are read. Worked example: a 90 degree turn
     * about z, [0,-1,0, 1,0,0, 0,0,1], is not symmetric, so s = 2, angle = acos((0+0+1-1)/2) =
     * pi/2 and the axis is (0, 0, 1).
     */
    public AxisAngle toAxisAngle(float[] mat) {
        float[][] m = new float[3][3];
        for (int i = 0; i < 9; i++) {
            m[i / 3][i % 3] = mat[i];
        }
        double angle, x, y, z; // variables for result
        double epsilon = 0.01; // margin to allow for rounding errors
        double epsilon2 = 0.1; // margin to distinguish between 0 and 180 degrees

        // A symmetric matrix means the angle is 0 or 180 degrees, where the general formula cannot
        // give an axis, so both cases are handled here.
        if ((Math.abs(m[0][1] - m[1][0]) < epsilon)
                && (Math.abs(m[0][2] - m[2][0]) < epsilon)
                && (Math.abs(m[1][2] - m[2][1]) < epsilon)) {
            // singularity found
            // first check for identity matrix which must have +1 for all terms
            //  in leading diagonaland zero in other terms
            if ((Math.abs(m[0][1] + m[1][0]) < epsilon2)
                    && (Math.abs(m[0][2] + m[2][0]) < epsilon2)
                    && (Math.abs(m[1][2] + m[2][1]) < epsilon2)
                    && (Math.abs(m[0][0] + m[1][1] + m[2][2] - 3) < epsilon2)) {
                // this singularity is identity matrix so angle = 0
                return new AxisAngle(0, 1, 0, 0); // zero angle, arbitrary axis
            }
            // otherwise this singularity is angle = 180
            angle = Math.PI;
            // For a 180 degree turn the diagonal gives the squared axis parts and the off-diagonal
            // sums their products. Example: diag(1,-1,-1) gives xx = 1 and yy = zz = 0, so the
            // axis is (1, 0, 0).
            double xx = (m[0][0] + 1) / 2;
            double yy = (m[1][1] + 1) / 2;
            double zz = (m[2][2] + 1) / 2;
            double xy = (m[0][1] + m[1][0]) / 4;
            double xz = (m[0][2] + m[2][0]) / 4;
            double yz = (m[1][2] + m[2][1]) / 4;
            // The largest squared part is taken as the square root and divides the products, which
            // keeps the division away from near-zero values; a largest part below epsilon falls
            // back to a fixed axis.
            if ((xx > yy) && (xx > zz)) { // m[0][0] is the largest diagonal term
                if (xx < epsilon) {
                    x = 0;
                    y = 0.7071;
                    z = 0.7071;
                } else {
                    x = Math.sqrt(xx);
                    y = xy / x;
                    z = xz / x;
                }
            } else if (yy > zz) { // m[1][1] is the largest diagonal term
                if (yy < epsilon) {
                    x = 0.7071;
                    y = 0;
                    z = 0.7071;
                } else {
                    y = Math.sqrt(yy);
                    x = xy / y;
                    z = yz / y;
                }
            } else { // m[2][2] is the largest diagonal term so base result on this
                if (zz < epsilon) {
                    x = 0.7071;
                    y = 0.7071;
                    z = 0;
                } else {
                    z = Math.sqrt(zz);
                    x = xz / z;
                    y = yz / z;
                }
            }
            return new AxisAngle(Math.PI, x, y, z); // return 180 deg rotation
        }
        // as we have reached here there are no singularities so we can handle normally
        double s = Math.sqrt((m[2][1] - m[1][2]) * (m[2][1] - m[1][2])
                + (m[0][2] - m[2][0]) * (m[0][2] - m[2][0])
                + (m[1][0] - m[0][1]) * (m[1][0] - m[0][1])); // used to normalise
        // An s near zero is replaced by 1 so the axis division below cannot divide by zero.
        if (Math.abs(s) < 0.001) s = 1;
        // prevent divide by zero, should not happen if matrix is orthogonal and should be
        // caught by singularity test above
        angle = Math.acos((m[0][0] + m[1][1] + m[2][2] - 1) / 2);
        // The axis comes from the antisymmetric part of the matrix divided by s, which gives it
        // unit length.
        x = (m[2][1] - m[1][2]) / s;
        y = (m[0][2] - m[2][0]) / s;
        z = (m[1][0] - m[0][1]) / s;
        return new AxisAngle(angle, x, y, z);
    }

    /**
     * Takes a JSON array of objects with propertyID and value. For each entry it updates the first
     * matching custom property and the matching instance property, or appends a new instance
     * property named from the mapping (null when unmapped). Nothing is saved here. An entry
     * missing either key stops processing, and earlier entries stay applied. Example:
     * [{"propertyID":"12","value":"x"}] with no instance 12 adds one with id 12 and value x.
     */
    @JavascriptInterface
    public void updateCustomProperties(String properties) {
        try {
            JSONArray jsonArray = new JSONArray(properties);

            List<CustomProperty> customProperties = surveyActivity.survey.getCustomProperties();
            List<InstanceCustomProperty> instanceCustomProperties = surveyActivity.survey.getInstanceCustomProperties();
            List<CustomPropertyMapping> mappings = surveyActivity.survey.getCustomPropertyMapping();
            if (customProperties == null) customProperties = new ArrayList<>();
            if (mappings == null) mappings = new ArrayList<>();
            if (instanceCustomProperties == null) {
                instanceCustomProperties = new ArrayList<>();
                // A newly created instance list is attached to the survey at once, so properties
                // appended below are kept.
                surveyActivity.survey.setInstanceCustomProperties(instanceCustomProperties);
            }
            Map<String, String> propertyIdToName = new HashMap<>();
            for (CustomPropertyMapping mapping : mappings) {
                propertyIdToName.put(mapping.getPropertyId(), mapping.getPropertyName());
            }


            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String propertyId = jsonObject.getString("propertyID");
                String propertyValue = jsonObject.getString("value");
                boolean instanceCustomPropertyExist = false;

                for (CustomProperty customProperty : customProperties) {
                    if (customProperty.getId() != null && customProperty.getId().equals(propertyId)) {
                        customProperty.setValue(propertyValue);
                        break;
                    }
                }

                for (InstanceCustomProperty instanceCustomProperty : instanceCustomProperties) {
                    if (instanceCustomProperty.getId() != null && instanceCustomProperty.getId().equals(propertyId)) {
                        instanceCustomProperty.setValue(propertyValue);
                        instanceCustomPropertyExist = true;
                        break;
                    }
                }

                if (!instanceCustomPropertyExist) {
                    InstanceCustomProperty instanceCustomProperty = new InstanceCustomProperty();
                    instanceCustomProperty.setId(propertyId);
                    instanceCustomProperty.setValue(propertyValue);
                    instanceCustomProperty.setName(propertyIdToName.get(propertyId));
                    instanceCustomProperties.add(instanceCustomProperty);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * View a resource by name of the resource.
     *
     * @param name the name of the resource
     * @return whether there are applications available to view the resource
     */
    @JavascriptInterface
    public boolean viewResource(String name) {
        // Returns false when the resource does not exist or no app can view it, true once the
        // viewer has been started.
        Profile profile = surveyActivity.survey.getProfile();
        InboxStore inboxStore = InboxStore.getInstance();
        Inbox inbox = inboxStore.getInbox(profile.getId());
        Resource res = inbox.getResource(name);
        if (res == null) {
            return false;
        } else {
            File file = new File(FileUtils.getStorageDir(), "/" + res.getFilename());
            String authority = BaseApplication.getAppContext().getPackageName() + ".provider";
            // The file is shared through the app's FileProvider under the package name plus
            // .provider, and the read grant lets the viewing app open the content Uri.
            Uri contentUri = FileProvider.getUriForFile(BaseApplication.getAppContext(), authority, file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, res.getContentType());
            // The new-task flag starts the viewer in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                surveyActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                return false;
            }

            return true;
        }
    }

    @JavascriptInterface
    public void writeToBlackBox(String type, String value) {
        // put entrance into activity log
        ActivityLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), type, value);
    }

    /**
     * Result of toAxisAngle: the angle in radians and the rotation axis components.
     */
    class AxisAngle {
        public AxisAngle(double angle, double x, double y, double z) {
            this.angle = angle;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        double angle;
        double x;
        double y;
        double z;
    }

}
