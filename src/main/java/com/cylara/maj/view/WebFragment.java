/*
 * Hosts one web page for a profile inside a WebView and connects it to the native app. On
 * creation, onCreateView reads the arguments, builds and configures the WebView, attaches the
 * JavaScript bridges and starts loading. Session pages take this path: fetchSyncData runs in the
 * background, then checkSessionAndLoad, findSessionCookie, syncCookiesThenLoad and
 * loadWithCookies, which copies cookies into the WebView and loads the url. File uploads take this
 * path: a chooser callback is stored, then requestCameraPermission, openFilePicker,
 * onActivityResult, handleFileResult and deliverFileResult. Date and time pickers store a format
 * pattern that is filled and run as script exactly once, whether the picker is set, cancelled or
 * dismissed with a button.
 */
package com.cylara.maj.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.NEWmobiAudit.R;
import com.researchmetrics.mobalyticsca.ScriptRunner;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.ConfigurableApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.OfficeSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.survey.AudioAttachmentHandler;
import com.cylara.mobiaudit.survey.ImageFileFactory;

import dialogs.DatePickerFragment;
import dialogs.DialogOwner;
import dialogs.FragmentHost;
import dialogs.TimePickerFragment;
import strings.DomainMatcher;
import localization.Localizer;
import permissions.OnPermissionDenied;
import permissions.OnPermissionGranted;
import permissions.PermissionHelper;
import session.MspInfo;
import session.SessionResponse;
import api.MobiAuditApi;
import cookies.CookieSyncHelper;
import util.FileUtils;
import intents.IntentHelper;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * Implements the picker fragments' host and owner interfaces and receives their set and cancel
 * events itself, so every picker outcome ends up in the pending-pattern fields below.
 */
public class WebFragment extends Fragment implements FragmentHost, DialogOwner, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DialogInterface.OnCancelListener {
    private View rootView;
    /**
     * Stack of URLs that goBack pops newest-first; while it is empty, back handling is left to the
     * page's own script.
     */
    private ArrayDeque<String> history;
    private WebView webView;
    private Profile profile;
    /**
     * When true, every load path (onCreateView, loadStartPage, checkSessionAndLoad, reloadPage)
     * shows the loading mask first.
     */
    private boolean initialLoading = true;
    /**
     * Read by shouldOverrideUrlLoading: when true, absolute scheme links and mailto links leave
     * the WebView for an external app.
     */
    private boolean openLinksInBrowser = true;
    /**
     * Output file for a camera capture. It is set every time the picker opens and cleared after
     * each answer, so handleFileResult only sees the file from the latest request.
     */
    private Uri cameraImageUri;
    // Capture Audio file
    private Uri recordAudioUri;
    private JobBoardHelper jobBoardHelper;
    private String title;
    /**
     * url takes priority over htmlContent when loading without a session; saveCurrentUrl
     * overwrites it with the page currently shown.
     */
    private String url, fragmentName;
    /**
     * When true, loading goes through the server sync and cookie path; when false, reloadOrLoadUrl
     * loads directly.
     */
    private boolean sessionNeeded;
    /**
     * Set once by destroy. The async sync callback and loadWithCookies check it so that late
     * results do not act on a torn-down view.
     */
    private boolean destroyed;
    private String htmlContent;
    private int fragmentOrder;
    /**
     * Only one of these two upload callbacks is expected to be pending at a time, and
     * deliverFileResult answers filePathCallback first. Each is cleared after a single answer.
     */
    private ValueCallback<Uri> fileCallback;
    private ValueCallback<Uri[]> filePathCallback;
    private String profileId;
    private MAJWebJSStuff jsBridge;
    private ProgressBar progressBar;
    private TextView loadingMessage;
    /**
     * String.format pattern with three integer slots (year, month, day) that is turned into
     * script. It is non-null only while a date picker is open.
     */
    private String pendingDatePattern;
    private String pendingTimePattern;
    private boolean openSameDomainInBrowser = true;
    private boolean disableJsObject;
    private boolean wideViewport;
    private boolean showLoading;
    private boolean autohideLoading;
    private String networkErrorMessage;
    /**
     * Zero means back exits through onCertificationsReturn; any other value N makes goBackOrExit
     * open fragment N-1.
     */
    private int backToInboxLevel;
    private boolean zoomControls = false;
    private boolean domStorageEnabled;
    private boolean disableInitialScale;
    private boolean disableNativeObject;
    private MobiAudit mobiAudit;
    /**
     * Time of the last counted retry; together with backPressCount it drives isRepeatedBackPress.
     */
    private Date lastBackTime;
    private int backPressCount;
    /**
     * Created at the end of onCreateView. The file picker reads hasCamera from it to decide
     * whether camera entries are offered.
     */
    private PermissionHelper permissionRequester;
    private OrientationListener orientationListener;
    private View loadingMask;
    private MenuItem closeItem;
    private StatusBarView statusView;
    /**
     * Returns true when called more than twice with less than 2 minutes between calls
     */
    private boolean isRepeatedBackPress() {
        // The first call ever only starts the clock and never counts as repeated.
        if(lastBackTime == null) {
            lastBackTime = new Date();
            backPressCount = 0;
            return false;
        }
        long delta = new Date().getTime() - lastBackTime.getTime();
        // Both bounds are checked, so a zero or negative gap (the clock moved back, or the same
        // millisecond) is treated like a gap that is too long and restarts the count.
        if(delta>0 && delta<2*60*1000) {
            // Trace: calls at 0s, 30s and 60s. The second call raises the count to 1 and returns
            // false; the third raises it to 2, returns true and resets, so a fourth call at 90s
            // returns false again.
            if(++backPressCount>1) {
                lastBackTime = new Date();
                backPressCount = 0;
                return true;
            } else {
                lastBackTime = new Date();
                return false;
            }
        } else {
            // A gap of two minutes or more restarts the sequence, so three calls spread over five
            // minutes never return true.
            lastBackTime = new Date();
            backPressCount = 0;
            return false;
        }
    }
    /**
     * Builds one chooser whose main entry picks any openable file, with camera, gallery and
     * recorder entries added as initial intents. The chosen app answers through onActivityResult,
     * and handleFileResult then looks for the result in the returned data, then in the camera
     * file, then in the recorded audio file.
     */
    private void openFilePicker() {
        Intent intent;
        Intent chooserIntent;
        Intent cameraIntent;
        Intent chooseImageIntent = null;
        Intent chooseAudioIntent;
        Intent RecordAudioIntent;

        List<Intent> extraIntents = new ArrayList<Intent>();

        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        // output file for a camera image
        File imgFile = ImageFileFactory.createFile(ImageFileFactory.TYPE_IMAGE);
        cameraImageUri = Uri.fromFile(imgFile);
        // Camera photo and video entries appear only when the permission helper reports a camera,
        // so a denied permission still opens the picker without them.
        if(permissionRequester!=null && permissionRequester.hasCamera()) {
            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // to set camera image output uri.
            IntentHelper.attachOutput(cameraIntent, cameraImageUri);
            IntentHelper.addIntent(extraIntents, cameraIntent);
            // to capture video from camera.
            IntentHelper.addIntent(extraIntents,new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        }
        // to select image from photo library.
        chooseImageIntent = new Intent();
        chooseImageIntent.setType("image/*");
        chooseImageIntent.setAction(Intent.ACTION_PICK);
        IntentHelper.addIntent(extraIntents, chooseImageIntent);
        // to select audio from audio gallery.
        chooseAudioIntent = new Intent();
        chooseAudioIntent.setAction(Intent.ACTION_PICK);
        chooseAudioIntent.setType("vnd.android.cursor.dir/audio");
        IntentHelper.addIntent(extraIntents, chooseAudioIntent);
        // Capturing Audio by recording app
        RecordAudioIntent =new Intent();
        RecordAudioIntent.putExtra(Intent.EXTRA_TITLE, "Record Audio");
        RecordAudioIntent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        // The same recordAudioUri is attached to both recorder entries, so whichever one records
        // writes to the path that handleFileResult checks.
        recordAudioUri = AudioAttachmentHandler.outputUri(9);
        IntentHelper.attachOutput(RecordAudioIntent, recordAudioUri);
        IntentHelper.addIntent(extraIntents, RecordAudioIntent);
        // MAJ application specific audio recorder
        Intent audioRecorderIntent = new Intent();
        // Explicit component in this app's own package, addressed by class name. It is added to
        // the list directly instead of through IntentHelper.addIntent.
        ComponentName cn = new ComponentName(BaseApplication.getAppContext().getPackageName(),"com.cylara.mobiaudit.audio.AudioHandler" );
        audioRecorderIntent.setComponent(cn);
        audioRecorderIntent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        audioRecorderIntent.putExtra(MediaStore.EXTRA_OUTPUT, recordAudioUri);
        extraIntents.add(audioRecorderIntent);
        // to show list dialog of selection file
        chooserIntent = Intent.createChooser(intent, getMyString("R.string.title_getimage_select_source"));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Parcelable[]{}));
        // onActivityResult never compares this request code; any result that arrives while an
        // upload callback is pending is treated as the file answer.
        startActivityForResult(chooserIntent, 12563);
    }


    private Cookie findSessionCookie(Profile profile, CookieStore _cookies) {
        String normalizedURL = profile.getUrl().replace("https://", "").toLowerCase();
        // An explicitly passed store wins over the profile's saved one, which lets fetchSyncData
        // hand over the store it has just used.
        CookieStore cookies = _cookies != null ? _cookies : profile.getCookieStore();
        if(cookies == null) {
            return null;
        }
        for(Cookie c : cookies.getCookies()) {
            if(normalizedURL.startsWith(c.getDomain())) {
                if(!c.isExpired(new Date())) {
                    return c;
                }
            }
        }
        return null;
    }
    /**
     * Every path ends in exactly one deliverFileResult call, so the page's pending upload always
     * gets an answer, even if that answer is null.
     */
    private void handleFileResult(int requestCode, int resultCode, Intent data) {
        Uri result = null;
        // Any result other than RESULT_OK, including the user backing out, answers the page with
        // null.
        boolean error = resultCode != Activity.RESULT_OK;
        if(error) {
            cancelFileChoice();
            return;
        }
        if(data != null && data.getData() != null) { // result from file explorer
            result = data.getData();
            deliverFileResult(result);
            return;
        }
        // not Received Data. check image from file and from camera
        if (cameraImageUri != null) {
            try {
                String filePath =cameraImageUri.getPath();
                File file = new File(filePath);
                if(file.exists()) {
                    deliverFileResult(cameraImageUri);
                    return;
                }
            } catch (Exception e) {
                cancelFileChoice();
                e.printStackTrace();
                return;
            }
        }
        // Check audio from file
        if (recordAudioUri != null) {
            try {
                String filePath = recordAudioUri.getPath();
                File file = new File(filePath);
                if(file.exists()) {
                    deliverFileResult(recordAudioUri);
                    return;
                }
            } catch (Exception e) {
                cancelFileChoice();
                e.printStackTrace();
                return;
            }
        }
        // No data and no captured file means nothing was chosen, so the page is still answered,
        // with null.
        cancelFileChoice();
    }

    private void cancelFileChoice() {
        deliverFileResult(null);
    }

    /**
     * The Lollipop-style callback takes an array and gets null rather than an empty array when
     * nothing was chosen. Each callback is cleared after use because WebView expects a single
     * answer. If neither callback is pending, the method returns early and cameraImageUri is left
     * as it is.
     */
    private void deliverFileResult(Uri result) {
        if(filePathCallback != null) {
            if(result != null) {
                filePathCallback.onReceiveValue(new Uri[]{result});
            } else {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = null;
        } else if(fileCallback != null) {
            fileCallback.onReceiveValue(result);
            fileCallback = null;
        } else {
            return;
        }
        cameraImageUri = null;
    }

    private void hideStatusView() {
        statusView.hide();
    }
    /**
     * A null cookie store from the sync helper means it failed, and the no-connection panel is
     * shown instead of a page.
     */
    private void syncCookiesThenLoad(final Profile profile) {
        CookieSyncHelper.sync(profile, new CookieSyncHelper.CookieSyncCallback() {
            @Override
            public void onSynced(CookieStore cookies) {
                    if(cookies==null) {
                        showNoConnection();
                    } else {
                        loadWithCookies(profile, cookies);
                    }
            }
        });
    }

    /**
     * Unlike syncCookiesThenLoad, a failed sync here is silent and the current page is left
     * untouched.
     */
    private void syncCookiesThenReload(final Profile profile) {
        CookieSyncHelper.sync(profile, new CookieSyncHelper.CookieSyncCallback() {
            @Override
            public void onSynced(CookieStore cookies) {
                if (cookies == null) {
                    return;
                }
                syncCookies(profile, cookies);
                webView.reload();
            }
        });
    }

    /**
     * Always contacts the server through fetchSyncData before anything is loaded; without a
     * profile it goes straight to the no-connection panel.
     */
    private void loadStartPage() {
        hideStatusView();
        if(initialLoading) {
            showLoadingMessage();
        }
        if(profile != null) {
            fetchSyncData(profile);
        } else {
            showNoConnection();
        }
    }

    /**
     * Reload the url without using a session
     */
    private void reloadOrLoadUrl() {
        if(url!=null) {
            // reload if the url is already loaded
            if(url!=null && url.equals(webView.getUrl())) {
                webView.reload();
            } else {
                webView.loadUrl(url);
            }
            return;
        }
        if(htmlContent!=null) { // reloading html content
            // HTML is loaded with no encoding given; this path reloads HTML passed in the
            // arguments.
            webView.loadData(htmlContent, "text/html", null);
        }
    }
    private String getMyString(String key) {
        return Localizer.getInstance().getString(key);
    }

    /**
     * Both the granted and the denied outcome open the picker; the difference only shows in
     * openFilePicker's hasCamera check. The callbacks are replaced on every call, so only the
     * latest request's handlers are active.
     */
    private void requestCameraPermission() {
        permissionRequester.setGrantedCallback(new OnPermissionGranted() {
            @Override
            public void onPermissionGranted() {
                openFilePicker();
            }
        });
        permissionRequester.setDeniedCallback(new OnPermissionDenied() {
            @Override
            public void onPermissionDenied() {
                openFilePicker();
            }
        });
        permissionRequester.setNoCameraCallback(new OnPermissionDenied() {
            @Override
            public void onPermissionDenied() {
                permissionRequester.showMessage(getMyString("ma_permissions_no_camera_apps"), getMyString("ma_button_dismiss"));
            }
        });
        OfficeSettings settings = OfficeSettings.getInstance();
        // With field work enabled, no permission request is made and the picker opens at once,
        // with whatever camera state the helper already reports.
        if (settings.isFieldworkEnabled()) {
            openFilePicker();
        }
        else {
            permissionRequester.requestPermissions();
        }
    }

    /**
     * Copies only name=value pairs, set against the profile URL, so the domain, path and expiry
     * kept in the store are not passed on. It flushes afterwards so the WebView sees the cookies
     * before the following load.
     */
    private void syncCookies(Profile profile, CookieStore cookieStore) {
        // Update credentials
        CookieManager cookieManager = CookieManager.getInstance();
        for(int i=0; i<cookieStore.getCookies().size(); i++) {
            String str = cookieStore.getCookies().get(i).getName() + "=" + cookieStore.getCookies().get(i).getValue();
            cookieManager.setCookie(profile.getUrl(), str);
        }
        // Sync with WebView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }
    /**
     * Pushes the session cookies first, then reloads if the target url is already showing, or
     * loads it otherwise.
     */
    private void loadWithCookies(Profile profile, CookieStore cookies) {
        // Update credentials
        syncCookies(profile, cookies);
        if(url!=null && url.equals(webView.getUrl())) {
            webView.reload();
        } else {
            webView.loadUrl(url != null ? url : "");
        }
        // The fragment may have been destroyed while the sync ran; destroying again blanks the
        // page that was just loaded.
        if(destroyed) {
            destroy();
        }
    }
    /**
     * Loads the current session if available
     * @param forceRefresh true to force reload cookies from server
     */
    private void loadSession(boolean forceRefresh) {
        checkSessionAndLoad(forceRefresh, null);
    }

    /**
     * Trace for reloadPage: it clears the profile's store and calls this with forceRefresh=true.
     * No cookie is found, so fetchSyncData runs, and on success it calls back here with
     * forceRefresh=false and the fresh store. If a cookie is found now, the page loads; if not,
     * the no-connection panel appears. The false flag stops the sync from looping.
     */
    private void checkSessionAndLoad(boolean forceRefresh, CookieStore _cookies) {
        hideStatusView();
        if(initialLoading) {
            showLoadingMessage();
        }
        if(profile!=null) {
            Cookie sessionCookie = findSessionCookie(profile, _cookies);
            if(sessionCookie!=null) {
                syncCookiesThenLoad(profile);
            } else if(forceRefresh) {
                fetchSyncData(profile);
            } else {
                showNoConnection();
            }
        } else {
            showNoConnection();
        }
    }

    /**
     * Fills the status panel's message and button labels from the localizer; it is called once,
     * after the panel is attached.
     */
    private void setupStatusView(View rootView) {
        statusView.setMessage(getMyString("ma_message_no_connection"));
        statusView.setLogoutLabel(getMyString("ma_maj_button_logout"));
        statusView.setRetryLabel(getMyString("ma_maj_button_retry"));
    }
    /**
     * The logout button is offered only for MAJ profiles.
     */
    private void showLogoutOption() {
        if(profile != null && profile.isMAJ()) {
            statusView.setLogoutVisible(true);
        }
    }

    /**
     * Hides the loading mask, shows the panel with the message and always hides logout, so
     * showLogoutOption must run after this to show it.
     */
    private void showErrorMessage(String message) {
        hideLoading();
        statusView.setMessage(message);
        statusView.show();
        statusView.setLogoutVisible(false);
    }
    /**
     * Fetches the MSP list off the main thread. onPostExecute runs on the main thread and chooses
     * between a wrong-password panel, a session load or the no-connection panel.
     */
    private void fetchSyncData(final Profile profile) {
        // async task to contact the server and load the startup pop up
        // if there is an error no session could be acquired
        AsyncTask<Void, Void, String> authTask = new AsyncTask<Void, Void, String>() {
            private CookieStore cookieStore;

            @Override
            protected String doInBackground(Void... arg0) {
                // The store is read in the background and kept in a field so that onPostExecute
                // can pass this same store to checkSessionAndLoad.
                cookieStore = profile.getCookieStore();
                return MobiAuditApi.getMspListWithCookies(profile, cookieStore);
            }
            @Override
            protected void onPostExecute(String result) {
                // Results that arrive after destroy are dropped, so the UI of a torn-down fragment
                // is never touched.
                if(destroyed) { return; }
                if(result!=null) {
                    // An authentication failure is detected by matching this exact response text,
                    // not by parsing it.
                    if (result.contains("<Response stat=\"authenticationFailure\"><Error>Authentication Failure</Error></Response>")) {
                        showErrorMessage(getMyString("ma_sync_wrong_password"));
                        showLogoutOption();
                    } else {
                        try {
                            //SAVE THE MSP PROFILE AND LOAD THE URL
                            SessionResponse sessionResponse = SessionResponse.parse(result);
                            ArrayList<MspInfo> mspList = sessionResponse.getMspList();
                            ProfileManager.getInstance().setIdentityAlias(sessionResponse.getAlias());
                            // MSP profiles are synced only for MAJ profiles; the alias is stored
                            // for every profile type.
                            if(profile.isMAJ()) {
                                ProfileManager.getInstance().syncMspProfiles(mspList);
                            }
                            // Returns on success; a parse or sync exception falls through to the
                            // no-connection panel.
                            checkSessionAndLoad(false, cookieStore);
                            return;
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        showNoConnection();
                    }
                } else {
                    showNoConnection();
                }
                super.onPostExecute(result);
            }
        };
        // Runs on the shared thread pool, so this sync is not queued behind other AsyncTasks on
        // the default serial executor.
        authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Asks the hosting MobiAudit activity to run autoSync with true.
     */
    public void showActivityMenu() {
        ((MobiAudit) getActivity()).autoSync(true);
    }
    /**
     * Lets a following reloadPage reload the page the user has navigated to, instead of the url
     * from the arguments.
     */
    public void saveCurrentUrl() {
        url = webView.getUrl();
    }
    /**
     * Pops a stored URL first. Otherwise the page's wrapper handler is asked; if the wrapper is
     * missing or returns falsy, the page calls MobiAuditJobs.backNotHandled to hand back
     * navigation to the native side.
     */
    public void goBack() {
        if(!history.isEmpty()) {
            String backUrl = history.pop();
            ScriptRunner.evaluate(webView, "window.location='"+backUrl+"'");
            return;
        }
        try {
            evaluateScript("if (typeof MAJ_DeviceWrapper === 'undefined' || !MAJ_DeviceWrapper._mobileAppBackBtnHandler()){MobiAuditJobs.backNotHandled();}");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
    /**
     * A non-zero backToInboxLevel N opens fragment N-1; zero returns through
     * onCertificationsReturn.
     */
    public void goBackOrExit() {
        if(backToInboxLevel!=0) {
            // ENABLE BACK TO INBOX NAVIGATION
            mobiAudit.openNextFragment(backToInboxLevel - 1);
        } else {
            mobiAudit.onCertificationsReturn();
        }
    }
    public void requestClose() {
        try {
            evaluateScript("MAJ_DeviceWrapper._mobileAppCloseBtnHandler();");
        } catch (Exception e) {
            // no close btn functionality
        }
    }

    @SuppressLint("JavascriptInterface")
    public void destroy() {
        destroyed = true;
        webView.stopLoading();
        // REPLACE THE CONTENT IN THE WEB (TO UNLOAD THE FRAGMENT)
        webView.loadUrl("about:blank");
        // First replaces the MobiAuditJobs name with an empty object, then removes the name, so
        // the page can no longer reach the bridge object.
        webView.addJavascriptInterface(new Object(), "MobiAuditJobs");
        webView.removeJavascriptInterface("MobiAuditJobs");
        // END UNLOADING
        jsBridge.destroy();
        if(jobBoardHelper!=null) {
            jobBoardHelper.destroy();
        }
    }

    @SuppressLint("NewApi")
    public void evaluateScript(String script) {
        if(script!=null) {
            webView.evaluateJavascript(script, null);
        }
    }
    public String getFragmentName() {
        return fragmentName;
    }
    public Profile getProfile() {
        return profile;
    }

    /**
     * Throws when this fragment's profile is missing or differs from the active one; otherwise it
     * asks the activity to open the profile page.
     */
    public void verifyActiveProfile() {
        Profile p = ProfileManager.getInstance().getActiveProfile();
        if(profile==null || !profile.getId().equals(p.getId())) {
            throw new RuntimeException("profile is not the active profile!!?!??!");
        }
        mobiAudit.openProfilePage();
    }
    /**
     * Also calls the activity's onResumeCallback every time the mask is hidden, whether through
     * showErrorMessage or autohide at 100% progress.
     */
    public void hideLoading() {
        if(mobiAudit != null) {
            mobiAudit.onResumeCallback();
        }
        loadingMask.setVisibility(View.GONE);
    }

    /**
     * Hide the progress bar.
     */
    protected void hideProgress() {
        // Acts only while visible, so repeated 100% progress events do not restart the fade-out.
        if(progressBar.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            progressBar.setAnimation(anim);
            progressBar.setVisibility(View.GONE);
        }
    }
    /**
     * Refreshes the session cookies and reloads only for session pages; other pages are left
     * alone.
     */
    public void syncCookiesIfNeeded() {
        if(sessionNeeded) {
            syncCookiesThenReload(profile);
        }
    }
    @SuppressLint("NewApi")
    public void evaluateScriptIfPresent(String script) {
        // Skips silently when there is no script or no view; picker results use this method, so a
        // late picker answer cannot fail on a missing view.
        if(script!=null && webView!=null) {
            webView.evaluateJavascript(script, null);
        }
    }


    //**************************************************************************************************
    //  Class Initialization and lifecycle
    //**************************************************************************************************

    public WebFragment() {
        // The history stack is created here, so it exists before onCreateView and goBack never
        // sees it null.
        super();
        this.history = new ArrayDeque<String>();
    }

    /**
     * The retry button hands control to the activity's onSetupDone instead of reloading here; the
     * reload button uses reloadPage.
     */
    public void retryLoad() {
        mobiAudit.onSetupDone();
    }

    @Override
    public String getTitle() {
        // Never returns null, so callers can use the title directly.
        if(title==null) {
            return "";
        } else {
            return title;
        }
    }
    public void openExternalUrl(String url) {
        // A failure to start the viewer, such as no app handling the scheme, is logged and
        // ignored.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mobiAudit.startActivity(i);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Reads the fragment arguments
     * @param arguments : Bundle to read
     */
    public void readArguments(Bundle arguments) {
        if(arguments==null) {
            return;
        }
        title = arguments.getString("ARG_TITLE");
        url = arguments.getString("ARG_URL");
        sessionNeeded = arguments.getBoolean("ARG_SESSION_NEEDED", true);
        openLinksInBrowser = arguments.getBoolean("ARG_OPEN_SAME_DOMAIN_LINKS_IN_BROWSER", true);
        fragmentName = arguments.getString("ARG_FRAGMENT");
        htmlContent = arguments.getString("ARG_HTML_CONTENT");
        fragmentOrder = arguments.getInt("ARG_FRAGMENT_ORDER", 0);
        profileId = arguments.getString("ARG_PROFILE_ID");
        initialLoading = arguments.getBoolean("ARG_INITIAL_LOADING", true);
        openLinksInBrowser = arguments.getBoolean("ARG_OPEN_OTHER_DOMAIN_LINKS_IN_BROWSER", true);
        openSameDomainInBrowser = arguments.getBoolean("ARG_OPEN_SAME_DOMAIN_LINKS_IN_BROWSER", true);
        disableJsObject = arguments.getBoolean("ARG_DISABLE_MOBIAUDITJOBS_OBJECT", false);
        wideViewport = arguments.getBoolean("ARG_WIDE_VIEWPORT", false);
        showLoading = arguments.getBoolean("ARG_SHOW_LOADING", true);
        autohideLoading = arguments.getBoolean("ARG_AUTOHIDE_LOADING", false);
        networkErrorMessage = arguments.getString("ARG_NETWORK_ERROR_MESSAGE", null);
        backToInboxLevel = arguments.getInt("ARG_BACK_TO_INBOX_LEVEL", 0);
        zoomControls = arguments.getBoolean("ARG_ZOOM_CONTROLS", false);
        domStorageEnabled = arguments.getBoolean("ARG_ENABLE_DOM_STORAGE", false);
        disableNativeObject = arguments.getBoolean("ARG_DISABLE_ANDROID_NATIVE_OBJECT", false);
        disableInitialScale = arguments.getBoolean("ARG_DISABLE_INITIAL_SCALE", false);
    }
    @Override
    public int getFragmentId() {
        return fragmentOrder;
    }
    /**
     * For session pages, clearing the stored cookie store makes findSessionCookie find nothing, so
     * loadSession(true) always fetches a fresh session from the server.
     */
    public void reloadPage() {
        hideStatusView();
        if(initialLoading) {
            showLoadingMessage();
        }
        if(sessionNeeded) {
            if(profile != null) {
                profile.setCookieStore(null);
                loadSession(true);
            } else {
                showNoConnection();
            }
        } else {
            reloadOrLoadUrl();
        }
    }
    /**
     * Trace: the first and second retries within two minutes save the URL and reload; the third
     * shows the no-connection panel instead and resets the count.
     */
    public void handleRetry(){
        if (isRepeatedBackPress()) {
            showNoConnection();
        } else {
            saveCurrentUrl();
            reloadPage();
        }
    }
    /**
     * closeItem is assigned in onCreateOptionsMenu, so this must not be called before the menu has
     * been created.
     */
    public void setCloseItemVisible(boolean value) {
        closeItem.setVisible(value);
    }
    //**************************************************************************************************
    //  Fragment lifecycle
    //**************************************************************************************************
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Exceptions from the default handling are logged so that the file answer below still
        // runs.
        try {
            super.onActivityResult(requestCode, resultCode, data);

        }catch (Exception e){
            e.printStackTrace();
        }

        // Results are routed to file handling only while a page is waiting for an upload.
        if(filePathCallback!=null || fileCallback!=null) {
            handleFileResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (pendingDatePattern != null) {
            evaluateScriptIfPresent(String.format(Locale.US, pendingDatePattern, 999999, 0, 0));
            // reset
            pendingDatePattern = null;
        } else if (pendingTimePattern != null) {
            evaluateScriptIfPresent(String.format(Locale.US, pendingTimePattern, 999999, 0));
            // reset
            pendingTimePattern = null;
        }
    }
    @Override
    public void onDestroy() {
        // Tears down the WebView content and the bridges before the fragment itself is destroyed.
        destroy();
        super.onDestroy();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation change is passed on only if a listener has been set.
        if(orientationListener != null) {
            orientationListener.onOrientationChanged(newConfig.orientation);
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.web_fragment, menu);
        closeItem = menu.findItem(R.id.menu_close);
        // The close entry starts hidden; setCloseItemVisible shows it later.
        closeItem.setVisible(false);
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        BaseApplication.getInstance().applyPreferredLocale();
        readArguments(getArguments());
        rootView = createWebLayout(inflater, container);
        webView = rootView.findViewById(R.id.webView);
        mobiAudit = (MobiAudit) getActivity();
        loadingMask = rootView.findViewById(R.id.loading_mask);
        loadingMessage = rootView.findViewById(R.id.loading_msg);
        statusView = new StatusBarView();
        statusView.attach(rootView);
        statusView.setReloadListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadPage();
            }
        });
        statusView.setLogoutVisible(false);
        statusView.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLoad();
            }
        });
        setupStatusView(rootView);
        // An explicit profile id wins; otherwise the active MAJ profile is used and may be null,
        // which the load paths turn into the no-connection panel.
        if(profileId != null) {
            profile = ProfileManager.getInstance().getProfile(profileId);
        } else {
            // fall back to the active MAJ profile
            profile = ProfileManager.getInstance().getActiveMajProfile();
        }

        // ATTACH JS CALLBACKS
        jsBridge = new MAJWebJSStuff(mobiAudit, webView, this);
        // With the full object disabled, the page still gets MobiAuditJobs with only
        // backNotHandled, which goBack's script calls.
        if(!disableJsObject) {
            webView.addJavascriptInterface(jsBridge, "MobiAuditJobs");
        } else {
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void backNotHandled() {
                    jsBridge.backNotHandled();
                }
            }, "MobiAuditJobs");
        }
        // JavaScript interface calls do not arrive on the main thread, so opening the login
        // fragment is posted to the UI thread.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void navigateToAddProfile(final String url, final String profileType) {
                mobiAudit.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mobiAudit==null) {
                            return;
                        }
                        mobiAudit.openLoginFragment(url, profileType);
                    }
                });
            }
        }, "MobiAudit");
        JobBoardHelperFactory factory = ConfigurableApplication.viewFactory;
        // The job-board helper is optional; with no factory configured, jobBoardHelper stays null
        // and destroy skips it.
        if(factory != null) {
            jobBoardHelper = factory.create(mobiAudit, this, webView);
            jobBoardHelper.start();
        }
        if (disableNativeObject) {
            // Removes any interface registered under this name, so the page cannot reach it.
            webView.removeJavascriptInterface("RMAndroidNativeApp");
        }
        if(initialLoading) {
            showLoadingMessage();
        }
        if(sessionNeeded) {
            loadStartPage();
        } else {
            reloadOrLoadUrl();
        }
        // GET NOTIFIED WHEN THE PERMISSION REQUEST FOR THE CAMERA ENDS
        permissionRequester = new PermissionHelper(mobiAudit, new String[]{android.Manifest.permission.CAMERA});
        permissionRequester.setCameraRequestCode(13);
        permissionRequester.setPermissionRequestCode(124);
        mobiAudit.permissionHelperRef = new WeakReference<PermissionHelper>(permissionRequester);
        return rootView;
    }
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (pendingDatePattern != null) {
            // call the javascript function in the javascript
            evaluateScriptIfPresent (String.format(Locale.US, pendingDatePattern, year, month, day));
            // reset
            pendingDatePattern = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_close: {
                // Closing is left to the page's close handler; see requestClose.
                requestClose();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (pendingTimePattern != null) {
            // call the javascript function in the javascript
            evaluateScriptIfPresent( String.format(Locale.US, pendingTimePattern, hourOfDay, minute));
            // reset
            pendingTimePattern = null;
        }
    }
    /**
     * Inflates the layout and configures its WebView through a local reference; onCreateView then
     * looks up the same view by id and stores it in the field.
     */
    public View createWebLayout(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.maj_job_board, container, false);
        final WebView webView = rootView.findViewById(R.id.webView);
        progressBar = rootView.findViewById(R.id.progressBar);
        if(! disableInitialScale) {
            // setInitialScale takes a percentage, so 100 means unscaled; leaving it unset lets the
            // WebView pick its own scale.
            webView.setInitialScale(100);
        }
        webView.setVerticalScrollBarEnabled(true);
        // SOME SPECIFIC SETTINGS TO IMPROVE THE DISPLAY/INTERACTION
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        if(zoomControls) {
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
        }
        if(wideViewport) {
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }
        if(domStorageEnabled) {
            webSettings.setDomStorageEnabled(true);
        }
        webSettings.setAllowContentAccess(true);
        if(wideViewport) {
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }
        // Pages loaded from file URLs may not read other files or origins, while content provider
        // access stays enabled.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // ENABLE DEBUGGING
        if(BaseApplication.isTestMode()){
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // REQUEST FEATURES FROM WEB VIEW
        webSettings.setGeolocationEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location to every origin that asks, without retaining the grant, so each
                // new request is granted again.
                callback.invoke(origin, true, false);
            }
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // At 100 the bar fades out and, with autohide, the loading mask is removed;
                    // any other value shows the bar and sets its progress.
                    if(newProgress == 100) {
                        hideProgress();
                        if(autohideLoading) {
                            hideLoading();
                        }
                    } else {
                        showProgress();
                        progressBar.setProgress(newProgress);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

                super.onProgressChanged(view, newProgress);
            }
            // file upload callback
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                WebFragment.this.filePathCallback = filePathCallback;
                requestCameraPermission();
                return true;
            }
            // legacy file upload callbacks
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                WebFragment.this.fileCallback = uploadMsg;
                requestCameraPermission();
            }
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                WebFragment.this.fileCallback = uploadMsg;
                requestCameraPermission();
            }
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
                WebFragment.this.fileCallback = uploadMsg;
                requestCameraPermission();
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(url));
                String tentativeName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                String filename;
                if (tentativeName != null)
                    filename = tentativeName;
                else {
                    int lastslash = Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\'));
                    filename = url.substring(lastslash);
                }

                // pass the web view cookies to the download
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.setMimeType(mimeType);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any error the WebView reports through this callback replaces the page with the
                // no-connection panel.
                showNoConnection();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
            }
            // URLs starting with the logo prefix, which is built from the app's storage path, are
            // served as JPEG from a local file opened through FileUtils instead of the network;
            // any other URL returns null and loads normally.
            private WebResourceResponse logoResponse(String url) {
                String path = BaseApplication.getStoragePath();
                String urlPrefix = "https://locationlogos.app-provider.example/"+path+"inboxLogos/";
                if(url.startsWith(urlPrefix)){
                    // keep the url path after the host
                    String returnUrl = url.substring(42);
                    // remove the query string
                    if (returnUrl.indexOf("?") > 0) {
                        returnUrl = returnUrl.substring( 0, returnUrl.indexOf("?"));
                    }
                    FileInputStream fis = FileUtils.openFile(returnUrl);
                    return new WebResourceResponse("image/jpeg", null, fis);
                }

                return null;
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = super.shouldInterceptRequest(view, url);
                WebResourceResponse logo = logoResponse(url);
                if (logo != null) {
                    return logo;
                }
                return response;
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                WebResourceResponse response = super.shouldInterceptRequest(view, request);
                String url = request.getUrl().toString();
                WebResourceResponse logo = logoResponse(url);
                if (logo != null) {
                    return logo;
                }
                return response;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(!openSameDomainInBrowser) {
                    boolean sameDomain = DomainMatcher.sameDomain(Uri.parse(webView.getUrl()).getHost(), Uri.parse(url).getHost());
                    if(sameDomain) return false;
                }
                if(openLinksInBrowser && (url.matches("^[a-zA-Z0-9]+://.*$") || url.startsWith("mailto:"))) {
                    if(!url.startsWith("file://")) {
                        openExternalUrl(url);
                        return true;
                    }
                }
                return false;
            }
        });
        // A transparent background lets the layout behind the WebView show while the page is
        // loading.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setFocusable(true);

        return rootView;
    }

    /**
     * Request to open a showDatePicker
     * @param pattern java.lang.String.format compatible pattern to send to javascript with the data
     * @param currentYear initial year
     * @param currentMonth initial month
     * @param currentDay initial day
     */
    public void showDatePicker(String pattern, int currentYear, int currentMonth, int currentDay) {
        // Do something when date is set
        pendingDatePattern = pattern;
        // show the DatePicker
        DatePickerFragment datePicker = new DatePickerFragment();
        datePicker.configure(this, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // call the javascript function in the javascript
                if(pendingDatePattern != null) {
                    // The button sends 888888 with zeros, for example f(888888,0,0). If only a
                    // time pattern is pending, that one is answered instead.
                    evaluateScriptIfPresent(String.format(Locale.US, pendingDatePattern, 888888, 0, 0));
                    // reset
                    pendingDatePattern = null;
                } else if(pendingTimePattern!=null) {
                    evaluateScriptIfPresent(String.format(Locale.US, pendingTimePattern, 888888, 0));
                    // reset
                    pendingTimePattern = null;
                }
            }
        },
                currentYear, currentMonth, currentDay);
        datePicker.show(getFragmentManager(), "datePicker");
    }


    public void showLoadingMessage() {
        // Does nothing when the arguments turned loading messages off.
        if(showLoading) {
            showLoadingText(getMyString("R.string.message_loading"));
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            // Exceptions from starting the chooser are logged instead of crashing the fragment.
            super.startActivityForResult(intent, requestCode);

        }catch (Exception e){
            e.printStackTrace();
        }

    }


    public void showLoadingText(String message) {
        loadingMessage.setText(message);
        loadingMask.setVisibility(View.VISIBLE);
    }

    public void showNoConnection() {
        // A custom network error message from the arguments replaces the default localized text.
        showErrorMessage(networkErrorMessage!=null ? networkErrorMessage : getMyString("ma_message_no_connection"));
    }
    /**
     * Show the progress bar.
     */
    protected void showProgress() {
        // Acts only while hidden, so repeated progress events do not restart the fade-in.
        if(progressBar.getVisibility() == View.GONE) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            progressBar.setAnimation(anim);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Attach a smart phone time picker to the page.
     * @param pattern java.lang.String.format compatible pattern receiving the hour and the minute
     */
    public void showTimePicker(String pattern, int currentHours, int currentMins) {
        // Do something when time is set
        pendingTimePattern = pattern;
        // show the TimePicker
        TimePickerFragment timePicker = new TimePickerFragment();
        timePicker.configure(this, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // call the javascript function in the javascript
                if(pendingTimePattern != null) {
                    // The button sends 888888 and 0, for example g(888888,0); if only a date
                    // pattern is pending, that one is answered with three values.
                    evaluateScriptIfPresent(String.format(Locale.US, pendingTimePattern, 888888, 0));
                    // reset
                    pendingTimePattern = null;
                } else if(pendingDatePattern!=null) {
                    evaluateScriptIfPresent(String.format(Locale.US, pendingDatePattern, 888888, 0, 0));
                    // reset
                    pendingDatePattern = null;
                }
            }
        }, currentHours, currentMins);
        timePicker.show(getFragmentManager(), "timePicker");
    }


}
