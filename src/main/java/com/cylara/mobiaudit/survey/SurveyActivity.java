/*
 * Hosts the survey page and the native side of its bridge. onCreate reads the extras, starts the
 * survey's time counters, builds the capture helpers around one shared AttachmentNameRegistry,
 * configures the WebView, registers the bridge and GeoBroker as JavaScript interfaces and loads
 * SURVEY_PAGE; onDestroy undoes the GeoBroker and global hooks. Bridge calls arrive off the UI
 * thread, so methods that touch views post to it, and every answer to the page goes through
 * evaluateJs. Results of started activities all come back through onActivityResult, which
 * dispatches by request code.
 */
package com.cylara.mobiaudit.survey;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.geolocation.GeoBroker;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.SessionLogger;

import app.listeners.LocationChangeListener;
import database.DataSession;
import database.DatasetChangeTracker;
import permissions.PermissionHelper;
import util.RequestUtil;

/**
 * The survey screen: the survey page in a WebView with the MobiAuditJSStuff bridge registered as
 * "MobiAudit". It holds what the bridge works on, runs the native parts the bridge asks for
 * (dialogs, pickers, text box, captures, barcode scan, location fix) and calls the page back.
 * Started with the extras EXTRAKEY_PROFILE_ID, EXTRAKEY_SURVEY_ID and optionally
 * EXTRAKEY_PROTO_ID and EXTRAKEY_PARAM; a practice run opens a practice instance of a survey.
 * Results: 3452 (declined), 3455 (practice ended), RESULT_OK with EXTRAKEY_START_SURVEY_ID
 * when the page opens another survey.
 */
public class SurveyActivity extends AppCompatActivity {

	public static final String SURVEY_PAGE = "file:///android_asset/www/survey.html";
	/**
	 * Filled by String.format; each %s ends up inside single quotes in the script.
	 */
	static final String ATTACHMENT_ADDED = "RM.Utils._fireAttachmentAddedEvent('%s','%s')";
	static final String ATTACHMENT_FAILED = "RM.Utils._fireAttachmentFailedEvent('%s')";

	/**
	 * Request codes that onActivityResult switches on; each must differ from the others.
	 */
	private static final int FILECHOOSER_RESULTCODE_AW = 4433;
	static final int TEXT_BOX = 34448;
	public static final int VIDEO_PLAYER = 10101;
	static final int AUDIO_PICKER = 8667;
	static final int MEDIA_CAPTURE = 8668;
	private static final int BARCODE_SCAN = 49374;
	private static final int LOCK_SCREEN = 44442;
	private static final int AUDIO_PERMISSION = 128;

	public static AudioRecorder heartBeat;
	public static SurveyActivity instance;
	/**
	 * Set true in onCreate and false in onDestroy.
	 */
	public static boolean surveyActive;

	public String profileId;
	public String surveyId;
	public String protoId;
	public Survey survey;

	/**
	 * Once set, evaluateJs drops scripts because the WebView is destroyed.
	 */
	public boolean destroyed;
	/**
	 * Only when this is true does finish() save the survey.
	 */
	public boolean finishing;
	public boolean returningFromBackground;

	/**
	 * Names of page functions, called with "()" or an argument appended; null or empty means the
	 * key or event keeps its native behaviour.
	 */
	public String volumeKeyCallback;
	public String backButtonCallback;
	public String swipeLeftCallback;
	public String swipeRightCallback;
	public String orientationCallback;
	public String textBoxCallback;
	public String textBoxResult;

	public ImageFileFactory mediaCapture;
	public AudioAttachmentHandler filePickHelper;
	public PermissionHelper audioPermissionHelper;

	private WebView webView;
	private MobiAuditJSStuff bridge;
	private String param;
	private ProgressDialog progressDialog;
	private String alertTitle;
	private String alertButtonText;
	private boolean volumeKeysEnabled = true;
	private String scanCameraId;
	private String scanBarcodeMode;
	private String scanCallback;
	private String scanRegex;
	private DatasetChangeTracker surveyDbSession;
	/**
	 * Set after results from activities this screen started (file chooser, lock screen) so the
	 * next onResume does not show the lock screen; onResume clears it.
	 */
	private boolean skipLockCheck;
	/**
	 * Set when onResume starts the lock screen, so the pause it causes does not record a new lock
	 * time.
	 */
	private boolean lockScreenShown;
	/**
	 * Main-thread handler for the location-fix timeout; onDestroy removes all of its callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.survey_layout);

		Intent intent = getIntent();
		profileId = intent.getStringExtra("EXTRAKEY_PROFILE_ID");
		surveyId = intent.getStringExtra("EXTRAKEY_SURVEY_ID");
		param = intent.getStringExtra("EXTRAKEY_PARAM");
		// The survey must be in the profile's inbox, since it is dereferenced at once.
		survey = InboxStore.getInstance().getInbox(profileId).getSurveyById(surveyId);
		// the bridge's stopActiveTime ends these when the page closes the survey
		survey.activeTimeStart();
		survey.totalTimeStart();
		// An explicit proto id extra overrides the survey's own.
		protoId = intent.hasExtra("EXTRAKEY_PROTO_ID") ? intent.getStringExtra("EXTRAKEY_PROTO_ID") : survey.getProtoId();

		// One registry for both helpers, so a name taken by one is visible to the other.
		AttachmentNameRegistry attachmentNames = new AttachmentNameRegistry();
		mediaCapture = new ImageFileFactory(this, attachmentNames);
		filePickHelper = new AudioAttachmentHandler(this, attachmentNames);
		audioPermissionHelper = new PermissionHelper(this, new String[]{Manifest.permission.RECORD_AUDIO});
		// The permission result comes back through onRequestPermissionsResult with this code.
		audioPermissionHelper.setPermissionRequestCode(AUDIO_PERMISSION);

		webView = findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// A plain WebViewClient keeps navigation inside this WebView instead of handing it to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(SurveyActivity.this, R.style.AlertDialogStyle)
						.setTitle(alertTitle)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(alertButtonText != null ? alertButtonText : getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						}).show();
				return true;
			}
		});

		bridge = new MobiAuditJSStuff(this);
		webView.addJavascriptInterface(bridge, "MobiAudit");
		// GeoBroker is application-wide; it is pointed at this activity and WebView here and
		// detached again in onDestroy.
		GeoBroker geoBroker = BaseApplication.getInstance().geoBroker;
		geoBroker.setActivity(this);
		geoBroker.setWebView(webView);
		geoBroker.setInSurvey(true);
		geoBroker.start();
		webView.addJavascriptInterface(geoBroker, "GeoBroker");

		// Global markers that a survey screen is open, cleared in onDestroy.
		surveyActive = true;
		BaseApplication.currentSurveyActivity = this;
		// Session events start fresh for this survey.
		SessionLogger.startSession();
		webView.loadUrl(SURVEY_PAGE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A pause caused by the lock screen itself is not recorded; the flag is reset so the next
		// pause is.
		if (!lockScreenShown) {
			BaseApplication.recordLockTime();
		} else {
			lockScreenShown = false;
		}
	}

	@Override
	protected void onResume() {
		// Every resume asks for the lock unless the previous result set skipLockCheck, which is
		// then cleared so it works once only.
		if (!skipLockCheck && BaseApplication.isLockAllowed()) {
			Intent lock = new Intent(this, LockScreen.class);
			lock.putExtra("EXTRA_KEY_IN_SURVEY", true);
			startActivityForResult(lock, LOCK_SCREEN);
			lockScreenShown = true;
		}
		skipLockCheck = false;
		super.onResume();
	}

	/**
	 * A survey that the page closes is saved locally and marked for the next sync, unless it was a
	 * practice run or has left the inbox.
	 */
	@Override
	public void finish() {
		// Exits that never set finishing, such as a cancelled lock screen, close without saving;
		// the inbox is checked again because survey is the instance loaded in onCreate.
		if (finishing && !isPracticeMode() && InboxStore.getInstance().getInbox(profileId).getSurveyById(surveyId) != null) {
			survey.setSaved(true);
			InboxStore.getInstance().saveInbox(profileId);
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Set first so scripts queued through evaluateJs after this point are skipped.
		destroyed = true;
		surveyActive = false;
		// Cleared only if it still points here, so another survey screen that replaced it keeps
		// its entry.
		if (BaseApplication.currentSurveyActivity == this) BaseApplication.currentSurveyActivity = null;
		// Cancels a pending location-fix delivery.
		handler.removeCallbacksAndMessages(null);
		GeoBroker geoBroker = BaseApplication.getInstance().geoBroker;
		// The fix listener posts to this activity's handler, so it is removed along with the other
		// hooks.
		geoBroker.setChangeListenerLocationFixDialog(null);
		geoBroker.setActivity(null);
		geoBroker.setWebView(null);
		geoBroker.setInSurvey(false);
		dismissProgressDialog();
		bridge.manualDestroy();
		// Destroyed after the bridge's own cleanup has run.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case FILECHOOSER_RESULTCODE_AW:
				// Returning from the file chooser must not bring up the lock screen.
				skipLockCheck = true;
				bridge.handleResultFromUpload(requestCode, resultCode, data);
				break;
			case TEXT_BOX:
				returningFromBackground = false;
				// The callback runs only on RESULT_OK and gets no arguments.
				if (resultCode == RESULT_OK && textBoxCallback != null) evaluateJs(textBoxCallback + "()");
				break;
			case AUDIO_PICKER:
				filePickHelper.onPickerResult(resultCode, data);
				break;
			case MEDIA_CAPTURE:
				mediaCapture.onCaptureResult(resultCode, data);
				break;
			case VIDEO_PLAYER:
				// The player hands the callback name back in the result extras.
				String callback = data != null ? data.getStringExtra("callback") : null;
				if (callback != null && !callback.isEmpty()) evaluateJs(callback + "()");
				break;
			case BARCODE_SCAN:
				String code = resultCode == RESULT_OK && data != null ? data.getStringExtra("SCAN_RESULT") : null;
				// A code that does not match scanRegex as a whole is dropped: with regex "\\d{8}",
				// "1234567890" is rejected.
				if (code != null && scanRegex != null && !scanRegex.isEmpty() && !code.matches(scanRegex)) code = null;
				// The code goes through RequestUtil.escape and the page's unescape(); a cancel, a
				// missing scanner or a mismatch delivers the empty string.
				if (scanCallback != null) evaluateJs(scanCallback + "(unescape(\"" + RequestUtil.escape(code == null ? "" : code) + "\"))");
				break;
			case LOCK_SCREEN:
				// Unlocking or creating a PIN returns to the survey without asking again;
				// cancelling closes the survey.
				if (resultCode == LockScreen.RESULT_UNLOCKED || resultCode == LockScreen.RESULT_PIN_CREATED) {
					skipLockCheck = true;
				} else if (resultCode == LockScreen.RESULT_CANCELLED) {
					finish();
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Lets the helper match its own AUDIO_PERMISSION code and act on the grant.
		audioPermissionHelper.handleRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onBackPressed() {
		// A registered page callback takes over the back key entirely; without one the activity
		// closes as usual.
		if (backButtonCallback != null && !backButtonCallback.isEmpty()) {
			evaluateJs(backButtonCallback + "()");
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed only when enabled and a callback exists; otherwise they keep
		// changing the volume.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				&& volumeKeysEnabled && volumeKeyCallback != null && !volumeKeyCallback.isEmpty()) {
			evaluateJs(volumeKeyCallback + "(\"" + (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? "up" : "down") + "\")");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any orientation other than landscape is reported as "portrait".
		if (orientationCallback != null && !orientationCallback.isEmpty()) {
			evaluateJs(orientationCallback + "(\"" + (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait") + "\")");
		}
	}

	/**
	 * Runs a script in the survey page; callable from any thread.
	 */
	public void evaluateJs(final String js) {
		// WebView calls must run on the UI thread, so scripts from bridge threads are posted
		// there; the destroyed check drops those arriving after onDestroy.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) webView.evaluateJavascript(js, null);
			}
		});
	}

	public void onVideoPlaybackComplete(MediaPlayer mp) {
		evaluateJs("RM.Utils._fireMediaPlaybackCompleteEvent()");
	}

	/**
	 * Audio alone goes to the audio helper (recorder or file); anything else to one chooser of
	 * camera and pickers.
	 */
	public void showAttachmentChooser(String allowAudio, String allowVideo, String allowImages, CaptureAttachmentSettings settings) {
		// Flags arrive as strings: "true" in any case or "1" count as on, anything else as off.
		final boolean audio = isOn(allowAudio), video = isOn(allowVideo), images = isOn(allowImages);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Audio alone goes to the audio helper; audio together with images goes to the
				// combined chooser, where audio is only offered through a picker.
				if (audio && !video && !images) {
					filePickHelper.launchPicker(ATTACHMENT_ADDED, ATTACHMENT_FAILED, null);
				} else {
					mediaCapture.launchChooser(audio, video, images);
				}
			}
		});
	}

	private static boolean isOn(String flag) {
		return "true".equalsIgnoreCase(flag) || "1".equals(flag);
	}

	/**
	 * Drops the session events that the page has not saved with saveSessionData.
	 */
	public void clearSurveyLog() {
		SessionLogger.startSession();
	}

	public boolean isPracticeMode() {
		return survey.isPractice();
	}

	/**
	 * Delivers a fix to the page's geo.gotCurrentPosition as soon as one is within accuracy metres,
	 * or the best one held after timeout seconds. A held fix younger than maxAge seconds answers at
	 * once.
	 */
	public void requestLocationFix(final int accuracy, final int timeout, final int maxAge) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final GeoBroker geoBroker = BaseApplication.getInstance().geoBroker;
				Location held = geoBroker.getCurrentLocationN();
				// With accuracy 20 and maxAge 30, a held fix of 15 m taken 10 s ago answers at
				// once through getCurrentLocation.
				if (held != null && held.getAccuracy() <= accuracy && System.currentTimeMillis() - held.getTime() <= maxAge * 1000L) {
					geoBroker.getCurrentLocation();
					return;
				}
				// deliver removes the listener before answering, so each request answers once,
				// whether from a good fix or the timeout.
				final Runnable deliver = new Runnable() {
					@Override
					public void run() {
						geoBroker.setChangeListenerLocationFixDialog(null);
						geoBroker.getCurrentLocation();
					}
				};
				geoBroker.setChangeListenerLocationFixDialog(new LocationChangeListener() {
					@Override
					public void onLocationChanged(Location location) {
						if (location.getAccuracy() <= accuracy) {
							// Removing first cancels the timeout and any earlier pending post, so
							// a run of good fixes still leads to one delivery.
							handler.removeCallbacks(deliver);
							handler.post(deliver);
						}
					}
				});
				// timeout is in seconds: 15 waits 15000 ms for a good fix before answering with
				// whatever GeoBroker holds.
				handler.postDelayed(deliver, timeout * 1000L);
			}
		});
	}

	public void showLoadingDialog(final String title) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (destroyed) return;
				// Already on the UI thread, so the runOnUiThread inside dismissProgressDialog runs
				// at once and the old dialog is gone before the new one is shown.
				dismissProgressDialog();
				// Indeterminate and not cancellable by the user; only dismissProgressDialog
				// removes it.
				progressDialog = ProgressDialog.show(SurveyActivity.this, null, title, true, false);
			}
		});
	}

	public void dismissProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	public void hideKeyboard() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
			}
		});
	}

	public String getParam() {
		return param;
	}

	/**
	 * The page opens another survey when this one closes, discarding this one first if asked.
	 */
	public void setSurveyResult(String surveyId, String protoId, boolean discard) {
		// The discard runs before the result is set.
		if (discard) bridge.discardSurvey(true);
		Intent result = new Intent();
		result.putExtra("EXTRAKEY_PROFILE_ID", profileId);
		result.putExtra("EXTRAKEY_START_SURVEY_ID", surveyId);
		result.putExtra("EXTRAKEY_PROTO_ID", protoId);
		// Only sets the result; the screen stays open until it finishes.
		setResult(RESULT_OK, result);
	}

	/**
	 * The profile's data sets, with the changes the page makes kept for the sync.
	 */
	public synchronized DatasetChangeTracker getSurveyDbSession() {
		// Created on first use and then reused; synchronized so concurrent bridge calls share one
		// tracker.
		if (surveyDbSession == null) {
			surveyDbSession = new DatasetChangeTracker(new DataSession(BaseApplication.getAppContext(), profileId));
		}
		return surveyDbSession;
	}

	/**
	 * Scans with a barcode scanner app (the "com.google.zxing.client.android.SCAN" intent) and
	 * hands the code, or "" when none or none matching regex, to callback.
	 */
	public void startBarcodeScan(final String callback, final String regex) {
		// Stored because onActivityResult reads them when the scan returns; a second scan started
		// before the first returns overwrites them.
		scanCallback = callback;
		scanRegex = regex;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent scan = new Intent("com.google.zxing.client.android.SCAN");
				// scanCameraId must be numeric, since parseInt throws on anything else.
				if (scanCameraId != null) scan.putExtra("SCAN_CAMERA_ID", Integer.parseInt(scanCameraId));
				if (scanBarcodeMode != null && !scanBarcodeMode.isEmpty()) scan.putExtra("SCAN_MODE", scanBarcodeMode);
				try {
					startActivityForResult(scan, BARCODE_SCAN);
				} catch (ActivityNotFoundException e) {
					// Without a scanner app the result path runs directly as a cancel, so the
					// callback still receives "".
					onActivityResult(BARCODE_SCAN, RESULT_CANCELED, null);
				}
			}
		});
	}

	public void setAlertButtonText(String text) {
		alertButtonText = text;
	}

	public void setAlertTitle(String title) {
		alertTitle = title;
	}

	public void setVolumeKeysEnabled(boolean enabled) {
		volumeKeysEnabled = enabled;
	}

	public void setScanCameraId(String cameraId) {
		scanCameraId = cameraId;
	}

	public void setScanBarcodeMode(String mode) {
		scanBarcodeMode = mode;
	}

	public void showDatePicker(final String callback, final int year, final int month, final int day) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new DatePickerDialog(SurveyActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int y, int m, int d) {
						// Values go to the page as the dialog gives them: the month is zero-based,
						// so March arrives as 2.
						evaluateJs(callback + "(" + y + "," + m + "," + d + ")");
					}
				}, year, month, day).show();
			}
		});
	}

	public void showTimePicker(final String callback, final int hour, final int minutes) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new TimePickerDialog(SurveyActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int h, int m) {
						// The picker runs in 24-hour mode, so the hour is 0 to 23.
						evaluateJs(callback + "(" + h + "," + m + ")");
					}
				}, hour, minutes, true).show();
			}
		});
	}
}
