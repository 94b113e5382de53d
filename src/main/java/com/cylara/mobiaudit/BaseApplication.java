/*
 * Application base class that prepares process-wide state at startup and exposes it through static
 * fields and getters. onCreate runs the startup steps in a fixed order: the encryption flag and
 * locale first, then the static context and instance, then the settings, profiles and
 * translations, then preference migrations, geofencing, skip scripts and optional logcat copying,
 * and the session manager last. Most static getters compute a value once and keep it in a static
 * field. Those that read getAppContext or instance only work after onCreate has assigned them.
 * Lock timing is shared between recordLockTime, setLockTimeout and isLockAllowed through two
 * static fields.
 */
package com.cylara.mobiaudit;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.NEWmobiAudit.R;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.geolocation.GeoBroker;
import com.cylara.mobiaudit.model.OfficeSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;
import com.cylara.mobiaudit.survey.SurveyActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

import deviceid.DeviceIdProvider;
import androidx.multidex.MultiDex;
import localization.Localizer;
import i18n.TranslationLoader;
import org.apache.commons.io.IOUtils;
import com.google.android.gms.security.ProviderInstaller;
import session.SessionManager;
import startup.StartupInitializer;
import util.FileUtils;

/**
 * getInstance casts the stored instance to MobiAuditApplication, so the running application object
 * must be that subclass.
 */
public class BaseApplication extends Application {

  /**
   * Key in the "Application" preferences file that holds the generated app identifier; its
   * spelling must stay as it is or stored identifiers would no longer be found.
   */
  private static final String PREF_TEMP_SURVEY_APP_IDENTIFIRE = "PREF_TEMP_SURVEY_APP_IDENTIFIRE";

  /**
   * Returns the id from DeviceIdProvider, or null when the provider throws; the exception is only
   * printed.
   */
  public static synchronized String readDeviceId(Context context) {
    String deviceId = null;
    try {
      deviceId = DeviceIdProvider.from(context).getId();

    } catch (Exception e) {
      e.printStackTrace();
    }

    return deviceId;
  }

  /**
   * Process-wide cache filled by getDeviceId; once non-null it is never recomputed.
   */
  private static String deviceId;

  /**
   * Synchronized so that concurrent first calls compute the id only once; the install id is used
   * only when the provider gives null.
   */
  public static synchronized String getDeviceId(Context context) {

    // Cache it
    if (BaseApplication.deviceId == null) {
      BaseApplication.deviceId = BaseApplication.readDeviceId(context);
    }

    // Check again here because readDeviceId
    // may have returned null
    if (BaseApplication.deviceId == null) {
      BaseApplication.deviceId = getOrCreateInstallId();
    }

    return BaseApplication.deviceId;
  }

  /**
   * The file holds the UUID as Base64 text. A missing or empty file makes a new random UUID, which
   * is encoded and written; otherwise the stored text is decoded back. So the first call writes
   * the Base64 of a fresh UUID, and later calls return that same UUID string.
   */
  private static synchronized String getOrCreateInstallId() {
    String deviceId = FileUtils.readFile(installIdFile);

    if (deviceId == null || deviceId.equals("")) {
      deviceId = UUID.randomUUID().toString();
      FileUtils.writeFile(installIdFile, Base64.encode(deviceId.getBytes(), Base64.DEFAULT), false);

    } else {
      deviceId = new String(Base64.decode(deviceId, Base64.DEFAULT));
    }

    return deviceId;
  }

  /**
   * Assigned in onCreate and null before it, so helpers that call getAppContext must not run
   * earlier.
   */
  protected static Context appContext;

  public static int initialDelayMs = 1000;

  public static int defaultTimeoutMs = 3000;

  /**
   * File names are appended to this value with no separator added, so it must end with one, as "/"
   * does.
   */
  private static String storagePath = "/";

  protected static String contentAuthority = "";

  /**
   * Epoch milliseconds of the last recordLockTime call, or null after clearLockTime.
   */
  private static Long lastPauseTime;

  /**
   * Grace period in milliseconds; null means the 3000 default, and setLockTimeout never stores
   * less than 3000.
   */
  private static Integer lockTimeoutMs;

  public static MailboxRow selectedMailbox;

  public static ArrayList<Survey> surveys;

  private static String cachedVersionName;

  /**
   * Filled together with the version name by loadPackageInfo; 0 marks a failed lookup and also
   * stops further attempts.
   */
  private static Integer cachedVersionCode;

  /**
   * Built in onCreate with soft values, so the garbage collector may drop bitmaps under memory
   * pressure; null before onCreate.
   */
  public static Cache<String, Bitmap> thumbnailCache;

  public static Cache<String, Bitmap> imageCache;

  private static boolean sqlcipherLoaded;

  protected static String installIdFile = "";

  private static BaseApplication instance;

  public static boolean loggingEnabled;

  public static boolean logcatEnabled;

  public static FileWriter logWriter;

  public static boolean isActive = true;

  public static boolean isTrackingEnabled = false;

  public GeoBroker geoBroker;

  /**
   * Null until first read from the PREFERENCE_TOUR preference, then kept in sync by setTourShown.
   */
  private static Boolean tourShown;

  private static String userAgentCache;

  public static SurveyActivity currentSurveyActivity;

  public static Integer sessionNumber;

  public static int screenWidth;

  public static int screenHeight;

  public static boolean updateAvailable = false;

  private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

  private SessionManager sessionManager;

  private String localeTag;

  /**
   * System locale string seen by the previous applyPreferredLocale call, used to detect that the
   * device language changed.
   */
  private Object lastSystemLocale;

  /**
   * Locking is refused only inside the grace period after a recorded pause. Example: a pause
   * recorded 2000 ms ago with no timeout set gives 2000 <= 3000, so the result is false. At 3500
   * ms, or with no pause recorded, the result is true.
   */
  public static boolean isLockAllowed() {

    long now = new Date().getTime();

    if (lastPauseTime != null) {

      long elapsedTime = now - lastPauseTime;

      int timeout = lockTimeoutMs == null ? 3000 : lockTimeoutMs;

      // Requiring elapsedTime > 0 means a pause in the same millisecond, or a clock set backwards,
      // still allows locking.
      if (elapsedTime > 0 && elapsedTime <= timeout) {
        return false;
      }

    }

    return true;
  }

  public static void clearLockTimeout() {
    lockTimeoutMs = null;
  }

  public static void clearLockTime() {
    lastPauseTime = null;
  }

  public static void recordLockTime() {
    lastPauseTime = new Date().getTime();
  }

  public static Context getAppContext() {
    return BaseApplication.appContext;
  }

  public static String getStoragePath() {
    return storagePath;
  }

  /**
   * Uses the public API on Android 8.0 and later, reflection on the hidden WebViewFactory for 5.0
   * to 7.1, and returns null on older versions or when reflection throws.
   */
  @SuppressLint("NewApi")
  private static PackageInfo getWebViewPackageInfo() {

    PackageInfo info = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

      info = WebView.getCurrentWebViewPackage();

    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

      try {
        Class webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
        Method method = webViewFactoryClass.getMethod("getLoadedPackageInfo");
        info = (PackageInfo) method.invoke(null);

      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return info;
  }

  /**
   * Loads the version code and name once; the null check on the code is what makes later calls
   * skip the lookup.
   */
  private static void loadPackageInfo() {

    if (BaseApplication.cachedVersionCode == null) {
      try {
        PackageInfo info = BaseApplication.getAppContext()
            .getPackageManager()
            .getPackageInfo(BaseApplication.getAppContext().getPackageName(), 0);

        BaseApplication.cachedVersionCode = info.versionCode;
        BaseApplication.cachedVersionName = info.versionName;

      } catch (Exception e) {
        e.printStackTrace();
        // On failure the name stays null, and the non-null code prevents retrying.
        BaseApplication.cachedVersionCode = 0;
      }
    }
  }

  public static int getVersionCode() {
    loadPackageInfo();
    return cachedVersionCode;
  }

  public static String getVersionName() {
    loadPackageInfo();
    return cachedVersionName;
  }

  public static MobiAuditApplication getInstance() {
    return (MobiAuditApplication) instance;
  }

  public static boolean isTestMode() {
    return MobiAuditApplication.strictMode;
  }

  /**
   * Synchronized with a flag so the native libraries are loaded at most once per process, however
   * many callers ask.
   */
  public static synchronized void loadSqlCipher(Context context) {
    if (!BaseApplication.sqlcipherLoaded) {
      SQLiteDatabase.loadLibs(context);
      BaseApplication.sqlcipherLoaded = true;
    }
  }

  public static boolean isTourShown() {
    if (tourShown == null)
      tourShown = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext())
          .getBoolean("PREFERENCE_TOUR", false);
    return tourShown;
  }

  public static void setTourShown(boolean tourShown) {
    BaseApplication.tourShown = tourShown;

    // commit writes synchronously, so the value is on disk when this returns.
    PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext())
        .edit().putBoolean("PREFERENCE_TOUR", tourShown).commit();
  }

  /**
   * Scans the providers declared for this package and keeps the authority of the local file
   * content provider class; with no match contentAuthority stays as it was.
   */
  private void resolveContentAuthority() {
    try {
      PackageManager manager = getAppContext().getPackageManager();
      String pack = getAppContext().getPackageName();
      PackageInfo info = manager.getPackageInfo(pack, PackageManager.GET_PROVIDERS);
      for (ProviderInfo pi : info.providers)
        if ("com.cylara.mobiaudit.survey.LocalFileContentProvider".equals(pi.name))
          contentAuthority = "content://" + pi.authority;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Null until checkEncryptionFlag runs; isProfilesEncrypted triggers that check on demand.
   */
  Boolean profilesEncrypted = null;

  /**
   * A stored PREF_ENCRYPTED value wins. Without one, the presence of the "profiles" file decides,
   * and the result is stored so the probe happens only once.
   */
  private void checkEncryptionFlag() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.this);

    if (prefs.contains("PREF_ENCRYPTED")) {
      profilesEncrypted = prefs.getBoolean("PREF_ENCRYPTED", true);

    } else {
      // An existing "profiles" file means the data was stored unencrypted
      boolean encrypted = true;
      try {
        FileInputStream fis = openFileInput("profiles");
        fis.close();
        encrypted = false;
      } catch (FileNotFoundException e) {
        // No file means nothing unencrypted exists, so encrypted stays true.
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
        // The file opened but closing it failed, so it exists and is treated as unencrypted.
        encrypted = false;
      }

      prefs.edit().putBoolean("PREF_ENCRYPTED", encrypted).commit();

      profilesEncrypted = encrypted;
    }
  }

  /**
   * Accepts two letters for language only, or five characters with any separator at index 2. "de"
   * gives language de, "de_at" gives de plus country at, and any other length gives null.
   */
  public static Locale parseLocale(String param) {

    Locale locale = null;

    if (param.length() == 2)
      locale = new Locale(param);
    else if (param.length() == 5)
      locale = new Locale(param.substring(0, 2), param.substring(3));

    return locale;
  }

  public void setLocaleTag(String localeTag) {
    this.localeTag = localeTag;
  }

  /**
   * Does nothing until setLocaleTag has given a non-empty, parseable tag. The locale is applied on
   * every call, but Localizer is reloaded only when the system locale differs from the one seen
   * last time. The first call only records it.
   */
  public void applyPreferredLocale() {
    if (localeTag != null && !localeTag.equals("")) {
      Context context = getBaseContext();
      Locale locale = parseLocale(localeTag);
      if (locale == null)
        return;
      applyLocale(context, locale);

      String systemLocale = Resources.getSystem().getConfiguration().locale.toString();

      if (lastSystemLocale == null)
        lastSystemLocale = systemLocale;
      else if (lastSystemLocale.equals(systemLocale))
        return;
      else {
        lastSystemLocale = systemLocale;
        Localizer.getInstance().reload();
      }
    }
  }

  @SuppressWarnings("deprecation")
  private void applyLocale(Context context, Locale locale) {
    Resources resources = getResources();
    DisplayMetrics displayMetrics = resources.getDisplayMetrics();
    Configuration configuration = resources.getConfiguration();
    configuration.locale = locale;
    Locale.setDefault(locale);

    resources.updateConfiguration(configuration, displayMetrics);

    Resources contextResources = context.getResources();
    DisplayMetrics dm = contextResources.getDisplayMetrics();
    contextResources.updateConfiguration(configuration, dm);
  }

  /**
   * Clamps to a 3000 ms minimum: 1000 becomes 3000, 5000 stays 5000.
   */
  public static void setLockTimeout(int timeoutMs) {
    lockTimeoutMs = timeoutMs < 3000 ? 3000 : timeoutMs;
  }

  /**
   * Built once and cached for the process. Example with version code 42:
   * prefix/MobiAudit/Android/42/identifier/manufacturer/model/release/fingerprint, then
   * "/WVpkg_1.2" when a WebView package is found. Needs instance set, since it reads the app
   * identifier.
   */
  public static String getUserAgent() {

    if (userAgentCache != null)
      return userAgentCache;

    int versionCode = getVersionCode();
    String webVersion = getWebViewVersion();

    String userAgent = MobiAuditApplication.pathPrefix + (MobiAuditApplication.pathPrefix.equals("") ? "" : "/") +
        "MobiAudit/Android/" + versionCode + "/" + instance.getAppIdentifierInstance() +
        "/" + Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE +
        "/" + Build.FINGERPRINT;

    if (webVersion != null) {
      userAgent = userAgent + "/WV" + webVersion;
    }

    userAgentCache = userAgent;

    return userAgent;
  }

  public static Integer getSessionNumber() {
    return sessionNumber;
  }

  public static void setSessionNumber(Integer sessionNumber) {
    BaseApplication.sessionNumber = sessionNumber;
  }

  /**
   * Returns packageName_versionName of the WebView package, or null when it can't be determined.
   */
  public static String getWebViewVersion() {
    String versionString = null;
    try {
      PackageInfo webViewInfo = getWebViewPackageInfo();
      if (webViewInfo != null)
        versionString = webViewInfo.packageName + "_" + webViewInfo.versionName;

    } catch (Exception e) {
      e.printStackTrace();
    }

    return versionString;
  }

  /**
   * The unsynchronized null check is only a fast path; loadAppIdentifier checks again under the
   * lock.
   */
  public String getAppIdentifierInstance() {
    if (tempSurveyAppId == null) {
      loadAppIdentifier();
    }

    return tempSurveyAppId;
  }

  public SessionManager getSessionManager() {
    return sessionManager;
  }

  public static String getContentAuthority() {
    return contentAuthority;
  }

  private String tempSurveyAppId = null;

  /**
   * Reuses the stored identifier, or creates a random UUID and commits it, so it stays the same
   * across restarts until app data is cleared.
   */
  private synchronized void loadAppIdentifier() {

    if (tempSurveyAppId != null)
      return;

    SharedPreferences prefs = this.getSharedPreferences("Application",
        Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

    String id = prefs.getString(PREF_TEMP_SURVEY_APP_IDENTIFIRE, null);

    if (id == null) {

      id = UUID.randomUUID().toString();

      prefs.edit().putString(PREF_TEMP_SURVEY_APP_IDENTIFIRE, id).commit();
    }

    tempSurveyAppId = id;
  }

  /**
   * Installs the updated security provider asynchronously; both callbacks are empty, so success or
   * failure has no effect on startup.
   */
  private void installSecurityProvider() {
    ProviderInstaller.ProviderInstallListener providerCallback = new ProviderInstaller.ProviderInstallListener() {
      @Override
      public void onProviderInstalled() {
      }

      @Override
      public void onProviderInstallFailed(int errorCode, Intent intent) {
      }
    };

    ProviderInstaller.installIfNeededAsync(this, providerCallback);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Runs before appContext and instance are assigned, as do the encryption check and locale step
    // below.
    StartupInitializer.initialize(this, false);
    this.checkEncryptionFlag();

    applyPreferredLocale();

    // resolveContentAuthority below reads getAppContext, so these assignments must come first.
    appContext = getApplicationContext();
    instance = this;
    // Screen size is captured once at startup and not updated here when the orientation changes.
    screenWidth = getResources().getDisplayMetrics().widthPixels;
    screenHeight = getResources().getDisplayMetrics().heightPixels;
    resolveContentAuthority();
    // installIdFile is only assigned here, so getDeviceId called before this point reads and writes
    // the install id with an empty path.
    BaseApplication.installIdFile = "Android/data/" + getPackageName() + "/files/11cb952d76c3";

    OfficeSettings.getInstance().load();
    OfficeSettings.getInstance().loadLanguageOverride();
    OfficeSettings.getInstance().loadShopperCountry();
    OfficeSettings.getInstance().loadShopperUrl();
    ProfileManager.getInstance().loadProfiles();

    TranslationLoader.getInstance().load();
    Localizer.getInstance().reload();

    Localizer.getInstance().initialize();

    thumbnailCache = CacheBuilder.newBuilder().softValues().build();
    imageCache = CacheBuilder.newBuilder().softValues().build();

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    // Cleared on the first start; nothing in this class reads it afterwards.
    if (prefs.getBoolean("PREFERENCE_FIRST_RUN", true)) {
      prefs.edit().putBoolean("PREFERENCE_FIRST_RUN", false).commit();
    }

    // One-time migration: "swipes" becomes pref_swipes true, any other value false, and the old
    // key is removed so this branch does not run again.
    if (prefs.contains("pref_survey_navigation")) {
      String currentValue = prefs.getString("pref_survey_navigation", "swipes");
      SharedPreferences.Editor editor = prefs.edit();

      editor.putBoolean("pref_swipes", "swipes".equals(currentValue));
      editor.remove("pref_survey_navigation");
      editor.commit();
    }

    // Kept in a field because SharedPreferences holds registered listeners only weakly; a local
    // listener could be collected and stop firing.
    prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // Reacts only to the geofencing key: "on" starts the service, any other value stops it.
        if ("pref_oo_geofencing".equals(key)) {
          String value = prefs.getString("pref_oo_geofencing", getString(R.string.pref_oo_geofencing_default));

          if ("on".equals(value)) {
            Intent serviceIntent = new Intent(BaseApplication.getAppContext(), GeoFencingService.class);

            // From Android 8.0 a background start needs startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              BaseApplication.getAppContext().startForegroundService(serviceIntent);
            } else {
              BaseApplication.getAppContext().startService(serviceIntent);
            }

          } else {
            Intent serviceIntent = new Intent(BaseApplication.getAppContext(), GeoFencingService.class);
            stopService(serviceIntent);
          }
        }
      }

    };

    prefs.registerOnSharedPreferenceChangeListener(prefListener);

    // A failed copy is only logged, and startup continues.
    try {
      copySkipScripts();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Pretend there is no hardware menu key so the overflow menu is always shown
    try {
      ViewConfiguration config = ViewConfiguration.get(this);
      Field fMenuKey = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
      if (fMenuKey != null) {
        fMenuKey.setAccessible(true);
        fMenuKey.setBoolean(config, false);
      }
    } catch (Exception e) {
    }

    if (geoBroker == null) {
      geoBroker = new GeoBroker(this);
    }

    // Runs only when logcatEnabled is already true at this point; it defaults to false.
    if (logcatEnabled) {
      Thread logcatCopier = new Thread(new Runnable() {
        public void run() {
          try {
            // Copies logcat output line by line, each prefixed with a GMT timestamp, into a file
            // named after the start time, until the logcat stream ends.
            Process process = Runtime.getRuntime().exec("logcat");
            BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
            try {
              String line = "";

              String logFile = "MobiAuditLog" + new Date().toGMTString() + ".txt";
              File logcatOut = new File(FileUtils.getStorageDir(), logFile);

              logWriter = new FileWriter(logcatOut, true);

              while ((line = bufferedReader.readLine()) != null) {
                logWriter.append(new Date().toGMTString() + line + "\n");
              }
              Thread.sleep(200);
            } finally {
              if (logWriter != null) {
                logWriter.close();
              }
              bufferedReader.close();
              process.destroy();
            }

          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
      logcatCopier.start();
    }

    // Applies the stored geofencing setting at startup with the same start logic as the listener,
    // but never stops the service here.
    String value = PreferenceManager.getDefaultSharedPreferences(BaseApplication.this).getString("pref_oo_geofencing", getString(R.string.pref_oo_geofencing_default));

    if ("on".equals(value)) {
      Intent serviceIntent = new Intent(BaseApplication.getAppContext(), GeoFencingService.class);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        BaseApplication.getAppContext().startForegroundService(serviceIntent);
      } else {
        BaseApplication.getAppContext().startService(serviceIntent);
      }
    }

    installSecurityProvider();

    // The session manager is created last, so getSessionManager returns null until
    // onCreate finishes.
    this.sessionManager = new SessionManager("main", BaseApplication.this);
  }

  public boolean isProfilesEncrypted() {
    if (profilesEncrypted == null)
      checkEncryptionFlag();
    return profilesEncrypted;
  }

  /**
   * MultiDex is installed right after the base context is attached, before onCreate, so classes in
   * secondary dex files can be loaded during startup.
   */
  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this);
  }

  /**
   * Skips only when both files exist. If either is missing, both are copied from the "skips"
   * assets folder, so a lone manifest is rewritten together with the script.
   */
  private void copySkipScripts() throws IOException {

    boolean manifestExists = FileUtils.exists(
        getStoragePath() + "SkipsAndTriggers2Execute_manifest.js");

    boolean scriptExists = FileUtils.exists(
        getStoragePath() + "SkipsAndTriggers2Execute.js");

    if (manifestExists && scriptExists) {
      return;
    }

    String filename = "SkipsAndTriggers2Execute_manifest.js";

    InputStream in = getAssets().open("skips/" + filename);
    byte[] bytes = IOUtils.toByteArray(in);

    FileUtils.writeFile(getStoragePath() + "SkipsAndTriggers2Execute_manifest.js", bytes, false);

    filename = "SkipsAndTriggers2Execute.js";

    in = getAssets().open("skips/" + filename);
    bytes = IOUtils.toByteArray(in);

    FileUtils.writeFile(getStoragePath() + "SkipsAndTriggers2Execute.js", bytes, false);
  }

}
