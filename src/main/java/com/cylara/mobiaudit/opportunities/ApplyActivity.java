/*
 * Hosts a WebView that shows one page picked from intent extras (an opportunity application, back
 * check, quota report, self-assign, summary report, change-password or pay-claims page) and
 * bridges that page to native code. onCreate configures the WebView, registers JavaScript bridges
 * and then picks a load path by page type. Bundled asset pages load at once. Change-password
 * fetches auth headers on a worker thread. Pay claims syncs cookies first. Every other type
 * fetches an identity alias in the background and then builds a server URL. File uploads from the
 * page go from the chrome client into a stored callback, through the permission helper and a
 * chooser activity, then back via onActivityResult to deliverFileResult. The lockScreenShown and
 * skipLockCheck flags tie onActivityResult, onPause and onResume together, so returning from the
 * chooser, the lock screen or the first launch does not prompt for the lock again.
 */
package com.cylara.mobiaudit.opportunities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.ToolbarActivity;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.OfficeSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.opportunities.geofencing.ApplyActivityBackCheckJSStuff;
import com.cylara.mobiaudit.quotas.QuotasJSStuff;
import com.cylara.mobiaudit.survey.AudioAttachmentHandler;
import com.cylara.mobiaudit.survey.ImageFileFactory;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.cylara.mobiaudit.video.VideoPlayerActivity;

import dialogs.LoadingDialog;
import identifiers.IdNormalizer;
import js.JsCallbackFormatter;
import errors.ErrorMessages;
import localization.Localizer;
import permissions.OnPermissionDenied;
import permissions.OnPermissionGranted;
import permissions.PermissionHelper;
import database.DataSession;
import database.DatasetChangeTracker;
import cookies.CookieSyncHelper;
import util.RequestUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import intents.IntentHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.CookieStore;

public class ApplyActivity extends ToolbarActivity {

	public static final int DEFAULT_INDEX = 0;

	/**
	 * The single WebView that every page load, JavaScript bridge and script callback in this
	 * activity goes through.
	 */
	WebView webView;

	/**
	 * Set only on the summary report path; findResource, getDataSession and the bridge methods
	 * read it, so they depend on that path having run first.
	 */
	private String profileId;

	/**
	 * True between onResume starting the lock screen and the next onPause, so that pause does not
	 * record a new lock time.
	 */
	private boolean lockScreenShown;
	/**
	 * One-shot flag that onResume consumes and then clears, so only the very next resume skips the
	 * lock screen.
	 */
	private boolean skipLockCheck;

	/**
	 * Set only on the summary report path and used to look up the survey whose details the page
	 * may request.
	 */
	private String surveyId;

	private PermissionHelper permissionHelper;

	/**
	 * Package-visible because LoadPageTask reads it from its worker thread to fetch authorization
	 * headers.
	 */
	Profile profile;

	/**
	 * Pending upload callback from onShowFileChooser; deliverFileResult answers it with an array
	 * and then clears it.
	 */
	private ValueCallback<Uri[]> filePathCallback;
	/**
	 * Pending callback from the single-URI openFileChooser variants; it is used only when
	 * filePathCallback is null.
	 */
	private ValueCallback<Uri> singleFileCallback;
	/**
	 * Camera output file, created anew on each launchFileChooser; if the result intent carries no
	 * data, the file's existence decides whether it is returned.
	 */
	private Uri cameraImageUri;
	/**
	 * Output target shared by both audio recorder intents; it is checked after the camera file
	 * when the result has no data.
	 */
	private Uri audioUri;

	private ProgressBar progressBar;
	/**
	 * Created only after the bundled-asset and change-password paths have returned, so only the
	 * identity-fetch and pay-claims paths dismiss it.
	 */
	private ProgressDialog loadingDialog;

	/**
	 * Set only for pay claims; it makes every later onResume re-sync cookies for the profile.
	 */
	private boolean syncEnabled;
	/**
	 * True from onCreate until the end of the first onResume, which keeps resumeSync from syncing
	 * again right after the initial load.
	 */
	private boolean initializing;
	/** DataSession instance */
	private DataSession dataSession;
	/**
	 * Built lazily from getDataSession on the first getReportHelper call.
	 */
	private DatasetChangeTracker reportHelper;

	private QuotasJSStuff quotasBridge;

	/**
	 * The page type arrives as the enum name in an extra and is parsed with valueOf, so an unknown
	 * name throws IllegalArgumentException; a missing extra defaults to BACK_CHECK.
	 */
	public enum SpecialPageType{
		BACK_CHECK,
		QUOTA_REPORT_1,
		QUOTA_REPORT_2,
		SELF_ASSIGN,
		ECS_SUMMARY_REPORT,
		CHANGE_PASSWORD,
		PAY_CLAIMS
	}

	/**
	 * Re-applies freshly synced cookies on resume; a null store is ignored silently, whereas
	 * syncCookiesThenLoad finishes the activity in that case.
	 */
	private void syncCookies(final Profile profile) {
		CookieSyncHelper.sync(profile, new CookieSyncHelper.CookieSyncCallback() {
			@Override
			public void onSynced(CookieStore store) {
				if (store == null)
					return;
				setCookies(profile, store);
			}
		});
	}

	/**
	 * Both the granted and the denied callbacks open the chooser, so the page's pending callback
	 * is always answered through deliverFileResult once the chooser returns. The fieldwork setting
	 * skips the permission request entirely.
	 */
	private void prepareFileChooser() {

    	permissionHelper.setGrantedCallback(new OnPermissionGranted() {
			@Override
			public void onPermissionGranted() {
				launchFileChooser();
			}
		});
    	permissionHelper.setDeniedCallback(new OnPermissionDenied() {
			@Override
			public void onPermissionDenied() {
				launchFileChooser();
			}
		});
    	permissionHelper.setNoCameraCallback(new OnPermissionDenied() {
			@Override
			public void onPermissionDenied() {
				permissionHelper.showMessage(getLocalizedString("ma_permissions_no_camera_apps"), getLocalizedString("ma_button_dismiss"));
			}
		});

    	if (OfficeSettings.getInstance().isFieldwork()) {
    		launchFileChooser();
    	} else {
    		permissionHelper.requestPermissions();
    	}
	}

	/**
	 * Plays audio or video downloads in VideoPlayerActivity with fixed options. Only the URL is
	 * passed on, and the activity closes itself when playback ends.
	 */
	private void startVideoPlayer(String url, String userAgent, String contentDisposition, String mimeType, long contentLength){
        Intent videoIntent = new Intent(this, VideoPlayerActivity.class);
        videoIntent.putExtra("filePath", url);
        videoIntent.putExtra("startTime", 0);
        videoIntent.putExtra("showMediaController", true);
        videoIntent.putExtra("mediaControllerAutoHide", false);
        videoIntent.putExtra("shouldHaveFF", true);
        videoIntent.putExtra("canBeStopped", true);
        videoIntent.putExtra("showInFullScreen", true);
        videoIntent.putExtra("showInImmersiveMode", false);
        videoIntent.putExtra("showLoading", true);
        videoIntent.putExtra("callback", (String)null);
        videoIntent.putExtra("whatToDoInTheEnd", "closeActivity");
        startActivityForResult(videoIntent, SurveyActivity.VIDEO_PLAYER);
	}

	/**
	 * Copies each cookie from the synced store into the WebView's CookieManager as name=value for
	 * the profile URL, then persists them so the next WebView load sends them.
	 */
	private void setCookies(Profile profile, CookieStore cookieStore) {
		CookieManager cookieManager = CookieManager.getInstance();
		String cookie = "";
		for (int i = 0; i < cookieStore.getCookies().size(); i++) {
			cookie = cookieStore.getCookies().get(i).getName() + "=" + cookieStore.getCookies().get(i).getValue();
			cookieManager.setCookie(profile.getUrl(), cookie);
		}
		// flush exists from API 21; older devices persist through CookieSyncManager instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.flush();
		} else {
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * Cookies are set before loadUrl so that the first request to the server already carries the
	 * session.
	 */
	private void loadPageWithCookies(Profile profile, CookieStore cookieStore, String url) {
		setCookies(profile, cookieStore);
		if (url == null)
			url = "";
		webView.loadUrl(url);
	}

	/**
	 * The toolbar is hidden in onCreate; pages that need navigation call this to show it with an
	 * up arrow, which onSupportNavigateUp turns into a back press.
	 */
	private void setupToolbar() {
		getToolbar().setVisibility(View.VISIBLE);
		getToolbar().setLogo(R.drawable.toolbar_icon);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Used when the lock screen is cancelled, so the caller gets the lock screen's cancelled code
	 * instead of a normal result.
	 */
	private void finishAsCancelled() {
		setResult(LockScreen.RESULT_CANCELLED);
		finish();
	}

	/**
	 * Throws rather than returning null, so rawDatasetSelect reports a missing resource to the
	 * page as a failed callback.
	 */
	private Resource findResource(final String resourceGuid) throws Exception {
		Resource resource = InboxStore.getInstance().getInbox(profileId)
				.getResource(resourceGuid);
		if (resource == null) {
			throw new Exception("No such resource.");
		}
		return resource;
	}

	/**
	 * Builds a chooser around an any-type ACTION_GET_CONTENT intent, with extra initial intents
	 * for camera photo and video (only when a camera exists), gallery pick, audio pick, the system
	 * recorder and the app's own recorder. Both recorders write to audioUri.
	 */
	private void launchFileChooser() {

		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
		galleryIntent.setType("*/*");

		List<Intent> extraIntents = new ArrayList<Intent>();

		// The image file is created on every launch, before the camera check, so cameraImageUri is
		// never left over from an earlier chooser.
		cameraImageUri = Uri.fromFile(ImageFileFactory.createFile(ImageFileFactory.TYPE_IMAGE));

		if (permissionHelper != null && permissionHelper.hasCamera()) {
			Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			IntentHelper.attachOutput(captureIntent, cameraImageUri);
			IntentHelper.addIntent(extraIntents, captureIntent);

			Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			IntentHelper.addIntent(extraIntents, videoIntent);
		}

		Intent photoIntent = new Intent();
		photoIntent.setType("image/*");
		photoIntent.setAction(Intent.ACTION_PICK);
		IntentHelper.addIntent(extraIntents, photoIntent);

		Intent audioPickIntent = new Intent();
		audioPickIntent.setAction(Intent.ACTION_PICK);
		audioPickIntent.setType("vnd.android.cursor.dir/audio");
		IntentHelper.addIntent(extraIntents, audioPickIntent);

		Intent audioCaptureIntent = new Intent();
		audioCaptureIntent.putExtra(Intent.EXTRA_TITLE, "Record Audio");
		audioCaptureIntent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		audioUri = AudioAttachmentHandler.outputUri(9);
		IntentHelper.attachOutput(audioCaptureIntent, audioUri);
		IntentHelper.addIntent(extraIntents, audioCaptureIntent);

		// Explicit component inside this app's package; it is added to the list directly instead
		// of through IntentHelper.addIntent.
		Intent audioCapture = new Intent();
		audioCapture.setComponent(new ComponentName(
				BaseApplication.getAppContext().getPackageName(),
				"com.cylara.mobiaudit.audio.AudioHandler"));
		audioCapture.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		audioCapture.putExtra(MediaStore.EXTRA_OUTPUT, audioUri);
		extraIntents.add(audioCapture);

		Intent chooser = Intent.createChooser(galleryIntent, getLocalizedString("R.string.title_getimage_select_source"));
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Parcelable[0]));
		// onActivityResult matches this same request code before passing the result to
		// handleFileChooserResult.
		startActivityForResult(chooser, 12567);
	}

	/**
	 * Hands non-media downloads to the system DownloadManager, which saves the file to the public
	 * Downloads directory under the guessed name and shows a notification that stays after
	 * completion.
	 */
	private void startDownload(String url, String userAgent, String contentDisposition,String mimetype,long contentLength) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

		String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

		// Fallback name: the rest of the URL from its last forward or back slash.
		if (filename == null) {
			int i = Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\'));
			filename = url.substring(i);
		}
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		request.setMimeType(mimetype);
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		DownloadManager manager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
		manager.enqueue(request);
	}

	/**
	 * Checks sources in a fixed order: a non-OK result cancels; a data URI from a picker wins;
	 * then the camera file if it exists; then the audio file if it exists; otherwise cancel.
	 * Example: a camera capture that returns OK with null data, after the image file was written,
	 * delivers cameraImageUri.
	 */
	private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode != RESULT_OK) {
			cancelFileChooser();
			return;
		}

		if (intent != null && intent.getData() != null) {
			deliverFileResult(intent.getData());
			return;
		}

		if (cameraImageUri != null) {
			try {
				String filePath = cameraImageUri.getPath();
				if (new File(filePath).exists()) {
					deliverFileResult(cameraImageUri);
					return;
				}
			} catch (Exception e) {
				cancelFileChooser();
				e.printStackTrace();
				return;
			}
		}

		if (audioUri != null) {
			try {
				String filePath = audioUri.getPath();
				if (new File(filePath).exists()) {
					deliverFileResult(audioUri);
					return;
				}
			} catch (Exception e) {
				cancelFileChooser();
				e.printStackTrace();
				return;
			}
		}

		cancelFileChooser();
	}

	private void cancelFileChooser() {
		deliverFileResult(null);
	}

	/**
	 * Answers whichever callback is pending and clears it, so the WebView gets exactly one reply
	 * per chooser. Cancelling still sends null, which WebView needs before it opens another
	 * chooser. Only cameraImageUri is reset here; audioUri stays until the next launchFileChooser
	 * replaces it.
	 */
	private void deliverFileResult(Uri resultUri) {
		if (filePathCallback != null) {
			if (resultUri != null)
				filePathCallback.onReceiveValue(new Uri[]{ resultUri });
			else
				filePathCallback.onReceiveValue(null);
			filePathCallback = null;
		} else if (singleFileCallback != null) {
			singleFileCallback.onReceiveValue(resultUri);
			singleFileCallback = null;
		} else {
			// With no pending callback nothing is delivered and cameraImageUri is kept.
			return;
		}
		cameraImageUri = null;
	}

	@Override
    public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	};

	/**
	 * Resolves keys through Localizer rather than Android resources, which is why keys such as
	 * "R.string.button_ok" are passed as plain strings.
	 */
	@Override
	protected String getLocalizedString(String key) {
		return Localizer.getInstance().getString(key);
	}

	/**
	 * The result is RESULT_OK, with failure marked only by the boolean extra, so callers must read
	 * the extra rather than the result code.
	 */
	public void finishWithFailure() {
		Intent res = new Intent("RESULT_ACTION");
		res.putExtra("EXTRAKEY_SUCCESS", false);
		setResult(RESULT_OK, res);
		finish();
	}

	/**
	 * Turns a page-supplied callback id and result values into a script through
	 * JsCallbackFormatter and runs it in the page. rawDatasetSelect calls it with true plus the
	 * JSON, or with false plus an error message.
	 */
	public void sendJsResult(int nativeCallbackId, Object... results) {
		evaluateScript(JsCallbackFormatter.format(nativeCallbackId, results));
	}

	/**
	 * The permission helper sees every result first, for its camera and settings request codes.
	 * Lock screen results come next. Then any result that arrives while an upload callback is
	 * pending sets skipLockCheck, so coming back from the chooser or camera does not show the lock
	 * screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (permissionHelper != null) {
			permissionHelper.handleActivityResult(requestCode, resultCode, data);
		}
		if(requestCode == MobiAudit.REQUEST_LOCK)
		{
			// The user has just passed the lock, so the resume that follows must not show it
			// again.
			if(resultCode == LockScreen.RESULT_UNLOCKED || resultCode == LockScreen.RESULT_PIN_CREATED)
			{
				skipLockCheck = true;
			}
			else if(resultCode == LockScreen.RESULT_CANCELLED)
			{
				finishAsCancelled();
			}
		}
		if (filePathCallback != null || singleFileCallback != null) {
			skipLockCheck = true;
			// Other request codes, for example the camera permission flow, leave the callback
			// pending until the chooser itself returns.
			if (requestCode == 12567)
				handleFileChooserResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Requires intent extras: getExtras returns null when there are none, and this call would
		// then throw.
		boolean shouldLoadDesignatedPage = getIntent().getExtras().containsKey("EXTRA_KET_SPECIAL_PAGE");

		// Stops the first onResume after launch from showing the lock screen.
		skipLockCheck = true;

		// Applied before super.onCreate and setContentView so that inflated views use the
		// preferred locale.
		BaseApplication.getInstance().applyPreferredLocale();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.apply_layout);

		getToolbar().setTitle(getString(R.string.app_name));
		getToolbar().setVisibility(View.GONE);

        progressBar = findViewById(R.id.progressBar);

		webView = this.findViewById(R.id.webView1);
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		webView.setWebViewClient(new WebViewClient());
		// javascript settings
		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// other web settings
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Default for every page type; SELF_ASSIGN later switches back to LOAD_DEFAULT.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);

		if(BaseApplication.isTestMode())
		{
			// lets the WebView be inspected through Chrome remote debugging
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// Shows page alerts and confirms as native dialogs. Returning true tells the WebView the
		// dialog is handled, and the page's script stays blocked until confirm or cancel is called
		// on the JsResult.
		webView.setWebChromeClient(new WebChromeClient() {
	        @Override
	        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ApplyActivity.this);
				// The alert text is parsed as HTML, so markup in the message is rendered rather
				// than shown literally.
				builder.setMessage(Html.fromHtml(message))
				.setCancelable(false)
				.setNegativeButton(getLocalizedString("R.string.button_ok"), null)
				.setTitle(getLocalizedString("R.string.title_alert"));
				AlertDialog alert = builder.create();
				alert.show();
				// Confirming on dismiss, rather than on the button, also releases the script when
				// the dialog is dismissed any other way.
				alert.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						result.confirm();
					}
				});
	            return true;            
	        }
	        @Override
	        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
	            new AlertDialog.Builder(ApplyActivity.this).setTitle(getLocalizedString("R.string.title_confirm")).setMessage(message)
	                    .setPositiveButton(getLocalizedString("R.string.button_ok"), new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            result.confirm();
	                        }
	                    })
	                    .setNegativeButton(getLocalizedString("R.string.button_cancel"), new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            result.cancel();
	                        }
	                    }).setCancelable(false).create().show();
	            return true;
	        }

	        public void onProgressChanged(WebView view, int progress) {
	            try {
					// At 100 the bar is hidden instead of being set to full. hideLoadingBar
					// animates only when the bar is visible, so repeated 100 reports do nothing.
					if (progress == 100) {
						hideLoadingBar();
					} else {
						progressBar.setProgress(progress);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	            super.onProgressChanged(view, progress);
	        }

	        // Used from API 21. The openFileChooser overloads below are not overrides; older
	        // WebView versions call them by name and pass a single-URI callback.
	        @SuppressLint("NewApi")
	        @Override
	        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
	        		WebChromeClient.FileChooserParams fileChooserParams) {
	        	ApplyActivity.this.filePathCallback = filePathCallback;
	        	prepareFileChooser();

	        	return true;
	        }

	    	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
	        	singleFileCallback = uploadMsg;
	        	prepareFileChooser();
	    	}

	    	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
	        	singleFileCallback = uploadMsg;
	        	prepareFileChooser();
	    	}

	        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
	        	singleFileCallback = uploadMsg;
	        	prepareFileChooser();
	        }

	    });
		
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {

				// Audio and video MIME types open the in-app player; anything else, including a
				// null type, becomes a system download.
				if (mimetype != null &&
						(mimetype.startsWith("audio")
								|| mimetype.startsWith("video"))) {
					startVideoPlayer(url, userAgent, contentDisposition, mimetype, contentLength);
				} else {
					startDownload(url, userAgent, contentDisposition, mimetype, contentLength);
				}
			}
		});
		
		webView.setFocusable(true);
		
		Intent intent = getIntent();
		String instanceId = intent.getStringExtra("EXTRAKEY_INSTANCE_ID");
		String requestedProfileId = intent.getStringExtra("EXTRAKEY_PROFILE_ID");

		// The change-password path replaces this profile with the first active profile or one
		// built from extras.
		profile = ProfileManager.getInstance().getProfile(requestedProfileId);

		// Both bridges are registered on every path before any page loads, so page scripts can
		// find them on the first load.
		webView.addJavascriptInterface(new ApplyActivityJSStuff(this), "MobiAuditApply");
		webView.addJavascriptInterface(new ApplyActivityBackCheckJSStuff(this), "BackCheck");

		// Only the camera permission is requested. The two request codes set below are the ones
		// onActivityResult and onRequestPermissionsResult hand back to the helper.
		permissionHelper = new PermissionHelper(this, new String[] {
				Manifest.permission.CAMERA });
		permissionHelper.setCameraRequestCode(17);
		permissionHelper.setPermissionRequestCode(127);

		initializing = true;

		Bundle extras = getIntent().getExtras();
		// Read again inside onPostExecute, because the anonymous task cannot see these locals from
		// later branches.
		String pageTypeStr = extras.getString("EXTRA_KET_SPECIAL_PAGE_TYPE", SpecialPageType.BACK_CHECK.name());
		SpecialPageType pageType = SpecialPageType.valueOf(pageTypeStr);
		
		// Quota types use the bundled page only when the inbox supports quotas; otherwise they
		// fall through to the server URL built after the identity fetch.
		if((pageType == SpecialPageType.QUOTA_REPORT_1 || pageType == SpecialPageType.QUOTA_REPORT_2) 
				&& InboxStore.getInstance().getInbox(requestedProfileId).isQuotasSupport()){
			String url = null;
			
			String clientId = extras.getString("EXTRA_KET_CLIENT_ID");
			String locationId = extras.getString("EXTRA_KET_LOCATION_ID");
			String familyId = extras.getString("EXTRA_KET_FAMILY_ID");
			if(pageType == SpecialPageType.QUOTA_REPORT_1){
				// Example: clientId "c1" and locationId "L7" give
				// QuotaReport.html?clientid=c1&objType=L&objID=L7 after encoding; QUOTA_REPORT_2
				// also appends &fid=.
				url = String.format(Locale.US, "file:///android_asset/wwwQuotaReport/QuotaReport.html?clientid=%s&objType=L&objID=%s", 
						RequestUtil.encode(clientId), RequestUtil.encode(locationId));
			}else if(pageType == SpecialPageType.QUOTA_REPORT_2){
				url = String.format(Locale.US, "file:///android_asset/wwwQuotaReport/QuotaReport.html?clientid=%s&objType=L&objID=%s&fid=%s", 
						RequestUtil.encode(clientId), 
						RequestUtil.encode(locationId),
						RequestUtil.encode(familyId));
			}
			// Registered before loadUrl so the bundled page's scripts can call it.
			registerQuotasBridge();
			webView.loadUrl(url);
			// Returns before the loading dialog is created and before the identity fetch, which
			// bundled pages do not need.
			return;
		}else if (pageType == SpecialPageType.CHANGE_PASSWORD) {
			loadChangePasswordPage(webView);
			return;
		} else if (pageType == SpecialPageType.ECS_SUMMARY_REPORT) {
			// The only path that sets profileId and surveyId, both of which the bridge methods
			// need when the page calls them.
			registerBridge();

			String clientId = extras.getString("EXTRA_KET_CLIENT_ID");
			String locationId = extras.getString("EXTRA_KET_LOCATION_ID");
			String familyId = extras.getString("EXTRA_KET_FAMILY_ID");
			profileId = extras.getString("EXTRAKEY_PROFILE_ID");
			surveyId = extras.getString("EXTRA_KET_FIRST_INSTANCE");

			String url = String.format(Locale.US, "file:///android_asset/wwwEcsSummayReport/index.html?clientid=%s&objType=L&objID=%s&fid=%s", 
					RequestUtil.encode(clientId), 
					RequestUtil.encode(locationId),
					RequestUtil.encode(familyId));
			webView.loadUrl(url );
			return;
		} else if (pageType == SpecialPageType.SELF_ASSIGN) {
			// Self-assign keeps normal caching and then continues to the identity fetch below.
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		}

        loadingDialog = LoadingDialog.createProgressDialog(ApplyActivity.this, getLocalizedString("R.string.message_loading"));
        loadingDialog.setCancelable(false);

		// Pay claims resizes the window for the keyboard, shows the toolbar and progress bar,
		// enables DOM storage and the wide viewport, and turns on cookie re-sync for later
		// resumes.
		if (pageType == SpecialPageType.PAY_CLAIMS) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			setupToolbar();
			showLoadingBar();
			webSettings.setDomStorageEnabled(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			syncEnabled= true;
			String url = String.format(Locale.US, "%s/document.asp?alias=pay.claim.bulk.requests", profile.getUrl());
			syncCookiesThenLoad(profile, url);
			return;
		}

		// Clears the profile's cached identity alias, then fetches it off the main thread. A null
		// result shows a connection error and finishes; otherwise the alias is appended to the
		// server URL.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				IdentityService identityService = IdentityService.getInstance();
				profile.setCachedIdentityAlias(null);
				return identityService.fetchIdentityAlias(profile);
			}
			@Override
			protected void onPostExecute(String result) {
				// Errors from dismissing are swallowed so the page still loads.
				try{
					loadingDialog.dismiss();
					loadingDialog.hide();
				}catch(Exception e){}

				if (result == null) {
					Toast.makeText(
							ApplyActivity.this,
							getLocalizedString("R.string.sync_unable_to_connect_to_server") + " \n" + getLocalizedString("R.string.sync_try_again"), Toast.LENGTH_SHORT)
							.show();
					finish();
					return;
				}

				String url = null;

				// Only BACK_CHECK, SELF_ASSIGN and quota types without quota support reach this
				// switch, because every other type returned earlier, so each reachable type has a
				// case.
				if(shouldLoadDesignatedPage){
					Bundle extras = getIntent().getExtras();
					String pageTypeStr = extras.getString("EXTRA_KET_SPECIAL_PAGE_TYPE", SpecialPageType.BACK_CHECK.name());
					SpecialPageType pageType = SpecialPageType.valueOf(pageTypeStr);
					String clientId = extras.getString("EXTRA_KET_CLIENT_ID");
					String locationId = extras.getString("EXTRA_KET_LOCATION_ID");
					String familyId = extras.getString("EXTRA_KET_FAMILY_ID");

					switch(pageType){
						case BACK_CHECK:{
							// The location id is normalized and then encoded, while the fetched
							// alias is appended exactly as returned.
							url = String.format(Locale.US, "%s/document.asp?id=12380&MystClientID=%s&MystLocationStoreID=%s&IdentityAlias=%s", 
									profile.getUrl(), 
									RequestUtil.encode(clientId), 
									RequestUtil.encode(IdNormalizer.normalize(locationId)),
									result);
							break;
						}
						case QUOTA_REPORT_1:{
							url = String.format(Locale.US, "%s/document.asp?alias=quota.structure.edit&clientid=%s&objType=L&objID=%s&IdentityAlias=%s", 
									profile.getUrl(), 
									RequestUtil.encode(clientId), 
									RequestUtil.encode(IdNormalizer.normalize(locationId)),
									result);
							break;
						}
						case SELF_ASSIGN:{
							url = String.format(Locale.US, "%s/document.asp?alias=ifield.clt.self.assign&clientId=%s&storeId=%s&identityAlias=%s", 
									profile.getUrl(), 
									RequestUtil.encode(clientId), 
									RequestUtil.encode(IdNormalizer.normalize(locationId)),
									result);
							break;
						}
						case QUOTA_REPORT_2:{
							url = String.format(Locale.US, "%s/document.asp?alias=quota.structure.edit&clientid=%s&objType=L&objID=%s&fid=%s&IdentityAlias=%s", 
									profile.getUrl(), 
									RequestUtil.encode(clientId), 
									RequestUtil.encode(IdNormalizer.normalize(locationId)),
									RequestUtil.encode(familyId),
									result);
							break;
						}
					}
				}else{
					// Without a special page, the activity opens the apply-for-opportunity proxy
					// for the instance id from the intent.
					url = String.format(Locale.US, "%s/mobiaudit/Proxy.asp?proxyCommand=applyforopp&InstanceID=%s&IdentityAlias=%s", 
							profile.getUrl(), 
							instanceId,
							result);					
				}

				webView.loadUrl(url);
				super.onPostExecute(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Records the time used by the lock check, except for the pause caused by onResume starting
	 * the lock screen itself; that case only resets the flag.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (!lockScreenShown) {
			BaseApplication.recordLockTime();
		} else {
			lockScreenShown = false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (permissionHelper != null) {
			permissionHelper.handleRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Shows the lock screen unless skipLockCheck is set or locking is not allowed. The flag is
	 * cleared on every resume, so it covers just one. Cookie sync runs before initializing is
	 * cleared, so the first resume after onCreate never re-syncs.
	 */
	@Override
	protected void onResume() {
		if (permissionHelper != null) {
			permissionHelper.onResume();
		}
		if (!skipLockCheck && BaseApplication.isLockAllowed()) {
			Intent lock = new Intent(this, LockScreen.class);
			lock.putExtra("EXTRA_KEY_IN_SURVEY", true);
			startActivityForResult(lock, MobiAudit.REQUEST_LOCK);
			lockScreenShown = true;
		}
		skipLockCheck = false;
		resumeSync();
		initializing = false;
		super.onResume();
	}

	/**
	 * Created on first use with the profileId current at that moment; later changes to profileId
	 * do not reach an existing session.
	 */
	public DataSession getDataSession() {
		if (dataSession == null) {
			dataSession = new DataSession(BaseApplication.getAppContext(), profileId);
		}
		return dataSession;
	}

	public DatasetChangeTracker getReportHelper() {
		if (reportHelper == null) {
			reportHelper = new DatasetChangeTracker(getDataSession());
		}
		return reportHelper;
	}

	protected void hideLoadingBar() {
		if (progressBar.getVisibility() == View.VISIBLE) {
			Animation aniFade = AnimationUtils
					.loadAnimation(this, android.R.anim.fade_out);
			progressBar.setAnimation(aniFade);
			progressBar.setVisibility(View.GONE);
		}
	}

    protected void showLoadingBar() {
        if (progressBar.getVisibility() == View.GONE) {
            Animation aniFade = AnimationUtils
                    .loadAnimation(this, android.R.anim.fade_in);
            progressBar.setAnimation(aniFade);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Shows the toolbar and takes the first active profile, or a profile built from username,
	 * password and URL extras. It then adds a close bridge and loads the login URL on a worker
	 * thread with authorization headers through LoadPageTask.
	 */
	private void loadChangePasswordPage(final WebView webView) {
		getToolbar().setVisibility(View.VISIBLE);
		getToolbar().setLogo(R.drawable.toolbar_icon);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		List<Profile> profiles = ProfileManager.getInstance().getActiveProfiles();
		profile = (profiles != null && profiles.size() >= 1) ? profiles.get(0) :
            new Profile(getIntent().getStringExtra("EXTRA_USERNAME"), getIntent().getStringExtra("EXTRA_PASSWORD"), getIntent().getStringExtra("EXTRA_URL"));

		String loginUrl = String.format(Locale.US, "%s/loginProcess.asp", profile.getUrl());
		String loginData = String.format(Locale.US, "login=%s&password=%s", RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword()));

		// Lets the page end the flow: the caller receives RESULT_OK and the activity finishes.
		webView.addJavascriptInterface(new Object() {
		    @JavascriptInterface
		    public void closeChangePassword() {
		    	ApplyActivity.this.setResult(RESULT_OK);
		    	ApplyActivity.this.finish();
		    }
		}, "MobiAudit");

		Runnable task = new LoadPageTask(ApplyActivity.this, webView, loginUrl);
		new Thread(task).start();
	}

	@SuppressLint("JavascriptInterface")
	private void registerBridge(){
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public String findAdressDBDataset(final String clientGuid) {
				// Returns the GUID of the first resource in the profile's inbox whose client id
				// matches and whose dataset name is "Address DB", or null if none matches.
				for (final Resource resource : InboxStore.getInstance().getInbox(profileId).getResources()) {
					if (clientGuid.equals(resource.getClientID()) && "Address DB".equals(resource.getDataSetName())) {
						return resource.getGuid();
					}
				}
				return null;
			}

			@JavascriptInterface
			public String getEcsSummaryReportDetails(String clientGuid, String locationGuid, String familyGuid) {
				Survey survey = InboxStore.getInstance().getInbox(profileId).getSurveyById(surveyId);

				// The page must pass the same client, location and family ids as the survey opened
				// with this activity; any mismatch throws instead of returning details.
				if(!clientGuid.equals(survey.getClientID())
						|| !locationGuid.equals(survey.getLocid())
						|| !familyGuid.equals(survey.getFamilyID())){
					throw new RuntimeException("Jump more hoops, pls.");
				}
				// Returns the details as a JSON string with client name, location name, store id,
				// address and family name.
				JsonObject builder = new JsonObject();
				builder.addProperty("clientName", survey.getClientNameUnescaped());
				builder.addProperty("locationName", survey.getLocationName());
				builder.addProperty("storeId", survey.getLocid());
				builder.addProperty("address", survey.getEscapedLocation());
				builder.addProperty("familyName", survey.getFamilyNameUnescaped());
				return builder.toString();
			}

			@JavascriptInterface
			public void rawDatasetSelect(final int nativeCallbackId, final String resourceGuid, final String whereClause, final String thenByColumn) {
				// The query runs on the thread pool. Any failure is captured in exception and
				// reported in onPostExecute on the main thread, where sendJsResult can safely
				// touch the WebView.
				new AsyncTask<Void, Void, Void>() {

					public Exception exception;
					public String result;

					@Override
					protected Void doInBackground(final Void... args) {
						try {
							Resource resource = findResource(resourceGuid);
							// Queries the resource's dataset through the lazily built report
							// helper; the rows are serialized to a JSON array of column maps.
							ArrayList<HashMap<String, Object>> dataset = getReportHelper().query(resource, whereClause, thenByColumn);
							result = new Gson().toJson(dataset);
						} catch (Exception e) {
							exception = e;
						}
						return null;
					}
					@Override
					protected void onPostExecute(final Void result) {
						if (exception != null) {
							sendJsResult(nativeCallbackId, false, ErrorMessages.forException(exception));
						} else {
							sendJsResult(nativeCallbackId, true, this.result);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}, "MobiAudit");
	}

	private void registerQuotasBridge(){
    	// Keeps a reference and registers it before the bundled quota page loads.
    	quotasBridge = new QuotasJSStuff(this, profile, webView);
		webView.addJavascriptInterface(quotasBridge, "JSNativeQuotas");
	}

	/**
	 * Used only by pay claims. A null store means the sync failed, so a toast is shown and the
	 * activity finishes; otherwise cookies are applied and the URL is loaded.
	 */
	private void syncCookiesThenLoad(final Profile profile, final String url) {
		CookieSyncHelper.sync(profile, new CookieSyncHelper.CookieSyncCallback() {
			@Override
			public void onSynced(CookieStore store) {
				try{
					loadingDialog.dismiss();
					loadingDialog.hide();
				}catch(Exception e){}
				if (store == null) {
					Toast.makeText(ApplyActivity.this, getLocalizedString("R.string.sync_unable_to_connect_to_server") + " \n" + getLocalizedString("R.string.sync_try_again"),
							Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				loadPageWithCookies(profile, store, url);
			}
		});
	}

	@SuppressLint("NewApi")
	public void evaluateScript(String script) {
		// Ignores a null script and calls made before the WebView exists.
		if (script != null && webView != null) {
			webView.evaluateJavascript(script, null);
		}
	}

	/**
	 * Re-syncs cookies only on pay-claims pages and never during the first resume after onCreate,
	 * which loaded the page with freshly synced cookies already.
	 */
	private void resumeSync(){
		if(!syncEnabled)
			return;

		if(initializing)
			return;

        syncCookies(profile);
    }
}
