package com.cylara.mobiaudit;

import android.Manifest;

import com.cylara.mobiaudit.model.DefaultSurveySorter;
import com.cylara.mobiaudit.model.SurveySorter;

import app.fragments.SamplePointsFragment;
import app.fragments.ScriptApplicationsFragment;
import fragments.ScriptListFragment;
import app.fragments.ScriptsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class MobiAuditApplication extends ConfigurableApplication {

   /**
    * BaseApplication.isTestMode returns this value.
    */
   public static final boolean strictMode = false;
   public static final boolean debugEnabled = true;

   public static final Class[] pluginClasses = { ScriptApplicationsFragment.class,
      SamplePointsFragment.class,
      ScriptsFragment.class,
      ScriptListFragment.class
   };

   /**
    * Every entry has 2 or 5 characters, the only lengths BaseApplication.parseLocale turns into a
    * Locale. For a five-character entry such as "de_at", parseLocale reads the language from the
    * first two characters and the country from the last two.
    */
   public static final HashSet<String> supportedLocales = new HashSet<String>(Arrays.asList(
      "ak" ,   // Akan
      "am" ,   // Amharic
      "ar" ,   // Arabic
      "as" ,   // Assamese
      "at" ,
      "bb" ,
      "bg" ,   // Bulgarian
      "bn" ,   // Bengali
      "bs" ,   // Bosnian
      "ca" ,   // Catalan
      "cs" ,   // Czech
      "da" ,   // Danish
      "de" ,   // German
      "de_at" ,   // German, Austria
      "de_ch" ,   // German, Switzerland
      "de_lu" ,   // German, Luxembourg
      "dg" ,
      "ee" ,   // Ewe
      "el" ,   // Greek
      "en" ,   // English
      "es" ,   // Spanish
      "es_es" ,   // Spanish, Spain
      "es_mx" ,   // Spanish, Mexico
      "et" ,   // Estonian
      "fa" ,   // Farsi, Persian
      "fi" ,   // Finnish
      "fr" ,   // French
      "fr_be" ,   // French, Belgium
      "fr_ch" ,   // French, Switzerland
      "fr_lu" ,   // French, Luxembourg
      "ge" ,
      "gg" ,
      "gu" ,   // Gujarati
      "ha" ,   // Hausa
      "hi" ,   // Hindi
      "hr" ,   // Chorwacki
      "hu" ,   // Hungarian
      "id" ,   // Indonesian
      "ig" ,   // Igbo
      "it" ,   // Italian
      "it_ch" ,   // Italian, Switzerland
      "kd" ,
      "kn" ,   // Kannada
      "ko" ,   // Korean
      "ku" ,   // Kurmanji
      "kz" ,
      "lb" ,
      "ld" ,
      "ll" ,
      "ln" ,   // Lingala
      "lt" ,   // Lithuanian
      "lv" ,   // Latvian
      "lx" ,
      "lz" ,
      "mk" ,   // Macedonian
      "ml" ,   // Malayalam
      "mo" ,
      "mr" ,   // Marathi
      "ms" ,
      "nl" ,   // Dutch
      "nl_be" ,   // Dutch, Belgium
      "no" ,   // Norwegian
      "ny" ,   // Chichewa
      "or" ,   // Oriya
      "pl" ,   // Polish
      "pt" ,   // Portuguese
      "pt_br" ,   // Portuguese, Brazilian
      "ro" ,   // Romanian
      "ru" ,   // Russian
      "rw" ,   // Kinyawanda
      "sk" ,   // Slovak
      "sl" ,   // Slovenian
      "so" ,   // Somali
      "sq" ,
      "sr" ,   // Serbian
      "sr_sp" ,
      "sr_sr" ,
      "sv" ,   // Swedish
      "sv_fi" ,   // Swedish, Finland
      "sw" ,   // Swahili
      "ta" ,   // Tamil
      "te" ,   // Telugu
      "th" ,   // Thai
      "tr" ,   // Turkish
      "tz" ,
      "uk" ,   // Ukrainian
      "ur" ,   // Urdu
      "vi" ,
      "wo" ,   // Wolof
      "yo" ,   // Yoruba
      "zh" ,   // Chinese
      "zh_cn" ,   // Chinese, simplified
      "zh_hk" ,   // Chinese, Hong Kong
      "zh_tw"));    // Chinese, traditional

   public static final HashSet<String> defaultLocales = new HashSet<String>(Arrays.asList("en"));

   public static final String pathPrefix = "iField";

   /**
    * This is the base class's four location and storage permissions plus RECORD_AUDIO and CAMERA.
    * The inherited requiredPermissions list is left unchanged.
    */
   public static final List<String> requiredPermissionsWithMedia = new ArrayList<String>(Arrays.asList(
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.RECORD_AUDIO,
      Manifest.permission.CAMERA
   ));

   /**
    * This is a separate field from the inherited dataStore, which keeps its DefaultSurveySorter.
    */
   public static SurveySorter surveySorter = new DefaultSurveySorter();

   public static final boolean featureEnabledA = true, pushNotificationsEnabled = true, featureEnabledC = true;

   static {
      // This block runs after the one in ConfigurableApplication, because a superclass is always
      // initialized first. These assignments therefore override the false values set there for
      // video picking and third-party video recorders.
      defaultCaptureSettings.allowPickingVideo = true;
      defaultCaptureSettings.allow3rdPartyVideoRecorders = true;
      // Here allowPickingVideo holds an object value. Null replaces the false that the base class
      // set on the restricted settings.
      restrictedCaptureSettings.allowPickingVideo = null;
   }

}
