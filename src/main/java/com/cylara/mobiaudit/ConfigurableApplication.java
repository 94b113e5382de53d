/*
 * Static, app-wide configuration on top of BaseApplication: media capture settings, locale sets,
 * required permissions, the survey sorter, the main activity class and the view factory. The
 * static block sets the capture defaults. MobiAuditApplication's static block runs after this one
 * and changes some of these flags.
 */
package com.cylara.mobiaudit;

import android.Manifest;

import com.cylara.maj.view.DefaultViewFactory;
import com.cylara.maj.view.ViewFactory;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.model.DefaultSurveySorter;
import com.cylara.mobiaudit.model.SurveySorter;

import fragments.InboxFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ConfigurableApplication extends BaseApplication {

  /**
   * Final reference to a mutable object; its flags are set in the static blocks here and in
   * MobiAuditApplication.
   */
  public static final CaptureAttachmentSettings defaultCaptureSettings = new CaptureAttachmentSettings();

  public static final CaptureAttachmentSettings restrictedCaptureSettings = new CaptureAttachmentSettings();

  public static final Class[] webPluginClasses = {
      InboxFragment.class
  };

  public static final HashSet<String> englishLocales = new HashSet<String>(Arrays.asList("en"));

  public static final HashSet<String> fallbackLocales = new HashSet<String>(Arrays.asList("en"));

  /**
   * These are the base permissions. MobiAuditApplication.requiredPermissionsWithMedia adds RECORD_AUDIO
   * and CAMERA.
   */
  public static final List<String> requiredPermissions = new ArrayList<String>(Arrays.asList(
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.READ_EXTERNAL_STORAGE));

  public static SurveySorter dataStore = new DefaultSurveySorter();

  /**
   * OfficeChooser opens this activity after an office is picked.
   */
  public static Class<MobiAudit> mainActivityClass = MobiAudit.class;

  public static final ViewFactory viewFactory = new DefaultViewFactory();

  static {
    defaultCaptureSettings.allowTakingPhoto = true;
    defaultCaptureSettings.allowPickingImage = true;
    defaultCaptureSettings.allow3rdPartyImageCapture = true;
    defaultCaptureSettings.allowRecordingAudio = true;
    defaultCaptureSettings.allowPickingAudio = true;
    defaultCaptureSettings.allow3rdPartyAudioRecorders = true;
    defaultCaptureSettings.allowRecordingVideo = true;
    defaultCaptureSettings.allowPickingVideo = false;
    defaultCaptureSettings.allow3rdPartyVideoRecorders = false;
    defaultCaptureSettings.captureToInternal = true;

    // Only video picking is set on the restricted settings. MobiAuditApplication later sets it to
    // null and turns video picking and third-party video recorders on in the defaults.
    restrictedCaptureSettings.allowPickingVideo = false;
  }

}
