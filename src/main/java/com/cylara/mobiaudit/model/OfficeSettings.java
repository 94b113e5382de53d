/*
 * Holds the app's office choice, the list of offices shipped as an asset, and the shopper's
 * country, URL and language override, each mirrored in the default SharedPreferences. Callers get
 * the lazily created single instance and must call load() and the loadX methods to fill fields
 * from storage. Setters normalize their input, skip writes that would not change the stored value,
 * and commit synchronously. Changing the office or the language override reloads the Localizer.
 * The office URL and the shopper's URL and country combine in usesWorldwideUrl, isFieldworkOffice
 * and isFieldworkEnabledForShopper to decide whether fieldwork applies.
 */
package com.cylara.mobiaudit.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Office;

import com.google.gson.reflect.TypeToken;
import org.apache.commons.io.IOUtils;
import localization.Localizer;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OfficeSettings {

    /**
     * Offices parsed from the asset and sorted by name; stays null until loadOfficesFromAssets
     * succeeds.
     */
    private ArrayList<Office> offices;
    /**
     * Selected office; null until one is read from storage or the built-in default is applied in
     * loadOffice.
     */
    private Office office = null;
    private String languageOverride = null;
    private String shopperCountry;
    private String shopperUrl;

    /**
     * Created on the first getInstance call without loading anything from storage.
     */
    private static OfficeSettings instance;

    public static OfficeSettings getInstance() {
        if (instance == null) {
            instance = new OfficeSettings();
        }
        return instance;
    }

    /**
     * True only when url contains one of the two host substrings; null gives false.
     */
    private boolean isWorldwideUrl(String url) {
        if (url == null) return false;
        return url.contains("panel-ww.agency.example") || url.contains("panel-wwtraining.agency.example");
    }

    /**
     * Restores the selected office from its stored JSON. With nothing stored, the outcome depends
     * on two preference keys: if PREFERENCE_FIRST_RUN exists and the no-default flag does not, a
     * built-in office named OTHER with an empty URL is applied through setOffice, which also
     * stores it and reloads the Localizer. If PREFERENCE_FIRST_RUN is absent, the no-default flag
     * is written instead, so every later call with nothing stored leaves office null.
     */
    private void loadOffice() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                BaseApplication.getAppContext());

        String officeJson = defaultSharedPreferences.getString("PREF_KEY_OFFICE", null);

        if (officeJson == null) {

            final boolean appInstalled = defaultSharedPreferences.contains("PREFERENCE_FIRST_RUN");
            final boolean shouldNotSetDefaultOffice = defaultSharedPreferences
                    .contains("PREFERENCE_SHOULD_NOT_SET_OFFICE_TO_DEFAULT");

            if (appInstalled) {
                if (!shouldNotSetDefaultOffice) {
                    Gson gson = new Gson();
                    // The empty url makes usesWorldwideUrl return true for this office.
                    officeJson = "{name:\"OTHER\", langCode:\"en\", countryCode:\"US\", image:\"eurofound\", url:\"\" }";
                    Office office = gson.fromJson(officeJson, Office.class);
                    setOffice(office);
                }
            } else {
                defaultSharedPreferences
                        .edit()
                        .putBoolean("PREFERENCE_SHOULD_NOT_SET_OFFICE_TO_DEFAULT", true)
                        .commit();
            }

        } else {
            Gson gson = new Gson();
            office = gson.fromJson(officeJson, Office.class);
        }
    }

    /**
     * Reads offices.json from the app assets as UTF-8 and parses it as a list of Office; an
     * IOException is only printed, leaving offices as it was.
     */
    private void loadOfficesFromAssets() {
        try {
            InputStream in = BaseApplication.getAppContext().getAssets().open("offices.json");
            String fileContents = IOUtils.toString(in, StandardCharsets.UTF_8);
            IOUtils.closeQuietly(in);

            Gson gson = new Gson();
            // The TypeToken keeps the ArrayList<Office> element type that Gson needs, which a
            // plain class literal loses to erasure.
            java.lang.reflect.Type t = new TypeToken<ArrayList<Office>>() {
            }.getType();
            offices = gson.fromJson(fileContents, t);
            sortOffices();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches any of four host substrings; null gives false.
     */
    private boolean isFrenchOrGermanUrl(String url) {
        if (url == null) return false;
        return (url.contains("panel-fr.agency.example") || url.contains("panel-de.agency.example")
                || url.contains("panel-frtraining.agency.example") || url.contains("panel-detraining.agency.example"));

    }

    /**
     * Orders by String.compareTo on names, which is case-sensitive, so uppercase names sort before
     * lowercase ones.
     */
    private void sortOffices() {
        Collections.sort(offices, new Comparator<Office>() {
            public int compare(Office o1, Office o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
    }

    public String getLanguageOverride() {
        return languageOverride;
    }

    public Office getOffice() {
        return office;
    }

    public ArrayList<Office> getOffices() {
        return offices;
    }

    public String getShopperCountry() {
        return shopperCountry;
    }

    public String getShopperUrl() {
        return shopperUrl;
    }

    /**
     * Assets are read first so the office list exists before the selected office is restored.
     */
    public void load() {
        loadOfficesFromAssets();
        loadOffice();
    }

    /**
     * Reads the stored value as is; the same key string is written by setLanguageOverride and the
     * two must stay identical.
     */
    public void loadLanguageOverride() {
        this.languageOverride = PreferenceManager
                .getDefaultSharedPreferences(BaseApplication.getAppContext())
                .getString("PREF_KEY_LNAGUAGE_USER_OVERRIDE", null);
    }

    public void loadShopperCountry() {
        this.shopperCountry = PreferenceManager
                .getDefaultSharedPreferences(BaseApplication.getAppContext())
                .getString("PREF_KEY_SHOPPER_COUNTRY", null);
    }

    public void loadShopperUrl() {
        this.shopperUrl = PreferenceManager
                .getDefaultSharedPreferences(BaseApplication.getAppContext())
                .getString("PREF_KEY_SHOPPER_URL", null);
    }

    /**
     * Trims the input, then returns without writing when it equals the current value or both are
     * null. A null value removes the key; anything else, including an empty string after trimming,
     * is stored. The Localizer is reloaded only when something was written. Example: current "fr",
     * input " fr " trims to "fr" and returns early.
     */
    public void setLanguageOverride(String languageOverride) {

        if (languageOverride != null) {
            languageOverride = languageOverride.trim();
        }

        if (languageOverride != null && languageOverride.equals(this.languageOverride)) {
            return;
        }

        if (this.languageOverride == null && languageOverride == null) {
            return;
        }

        this.languageOverride = languageOverride;

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(BaseApplication.getAppContext());

        if (languageOverride == null) {
            sharedPref.edit().remove("PREF_KEY_LNAGUAGE_USER_OVERRIDE").commit();
        } else {
            sharedPref.edit().putString("PREF_KEY_LNAGUAGE_USER_OVERRIDE", languageOverride)
                    .commit();
        }

        Localizer.getInstance().reload();
    }

    /**
     * Always stores and reloads the Localizer, even when the same office is set again.
     */
    public void setOffice(Office office) {
        this.office = office;
        Gson gson = new Gson();
        String json = gson.toJson(office);

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(BaseApplication.getAppContext());
        sharedPref.edit().putString("PREF_KEY_OFFICE", json).commit();

        Localizer.getInstance().reload();
    }

    /**
     * Trims and lowercases so the comparisons with "fr", "de", "ee" and "ye" in isFieldworkOffice
     * match regardless of input case; for example, " FR " is stored as "fr". The early-return and
     * removal rules match setLanguageOverride, but the Localizer is not reloaded.
     */
    public void setShopperCountry(String shopperCountry) {

        if (shopperCountry != null) {
            shopperCountry = shopperCountry.trim().toLowerCase();
        }

        if (shopperCountry != null && shopperCountry.equals(this.shopperCountry)) {
            return;
        }

        if (this.shopperCountry == null && shopperCountry == null) {
            return;
        }

        this.shopperCountry = shopperCountry;

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(BaseApplication.getAppContext());

        if (shopperCountry == null) {
            sharedPref.edit().remove("PREF_KEY_SHOPPER_COUNTRY").commit();
        } else {
            sharedPref.edit().putString("PREF_KEY_SHOPPER_COUNTRY", shopperCountry).commit();
        }
    }

    /**
     * Normalized like the country, so the host substring checks see lowercase text.
     */
    public void setShopperUrl(String shopperUrl) {

        if (shopperUrl != null) {
            shopperUrl = shopperUrl.trim().toLowerCase();
        }

        if (shopperUrl != null && shopperUrl.equals(this.shopperUrl)) {
            return;
        }

        if (this.shopperUrl == null && shopperUrl == null) {
            return;
        }

        this.shopperUrl = shopperUrl;

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(BaseApplication.getAppContext());

        if (shopperUrl == null) {
            sharedPref.edit().remove("PREF_KEY_SHOPPER_URL").commit();
        } else {
            sharedPref.edit().putString("PREF_KEY_SHOPPER_URL", shopperUrl).commit();
        }
    }

    /**
     * True when the stored shopper URL or the trimmed office URL matches the worldwide hosts, or
     * when the office URL is empty. Without an office, or with a null office URL, it returns false
     * even if the shopper URL matches.
     */
    public boolean usesWorldwideUrl() {

        Office office = getOffice();
        if (office == null) return false;

        String officeUrl = office.getUrl();
        if (officeUrl == null) return false;
        officeUrl = officeUrl.trim();

        return (isWorldwideUrl(shopperUrl) || isWorldwideUrl(officeUrl) || "".equals(officeUrl));
    }

    /**
     * Same as {@link #isFieldworkOffice()}.
     */
    public boolean isFieldwork() {
        return isFieldworkOffice();
    }

    /**
     * Same as {@link #isFieldworkEnabledForShopper()}, which is not the same as
     * {@link #isFieldworkOffice()}.
     */
    public boolean isFieldworkEnabled() {
        return isFieldworkEnabledForShopper();
    }

    /**
     * Starts from isFieldworkOffice and turns the result off only for shopper country "ye" when
     * usesWorldwideUrl is true. So a worldwide setup with country "ye" counts as a fieldwork
     * office but is not enabled for the shopper.
     */
    public boolean isFieldworkEnabledForShopper() {

        boolean shopperIsFieldwork = isFieldworkOffice();

        if (shopperIsFieldwork && usesWorldwideUrl()) {
            String shopperCountry = getShopperCountry();

            if ((shopperCountry != null) && (shopperCountry.equals("ye"))) {
                shopperIsFieldwork = false;
            }
        }

        return shopperIsFieldwork;
    }

    /**
     * An office URL with a French or German host returns true at once. Otherwise fieldwork
     * requires usesWorldwideUrl, and then one of: a shopper URL with a French or German host,
     * country "ye", or a worldwide shopper URL with country fr, de or ee. Example: default office
     * (empty URL), shopper URL null, country "fr": usesWorldwideUrl is true, but the empty shopper
     * URL is not worldwide, so the result is false.
     */
    public boolean isFieldworkOffice() {

        Office office = getOffice();
        if (office == null) {
            return false;
        }

        String officeUrl = office.getUrl();
        if (officeUrl == null) {
            return false;
        }

        officeUrl = officeUrl.trim();

        if (isFrenchOrGermanUrl(officeUrl)) {
            return true;
        }

        if (usesWorldwideUrl()) {

            String shopperCountry = getShopperCountry();
            String shopperUrl = getShopperUrl();
            // Null becomes empty so the substring checks below need no null handling; lowercasing
            // covers values read by loadShopperUrl, which are not normalized there.
            if (shopperUrl == null)
                shopperUrl = "";
            shopperUrl = shopperUrl.toLowerCase();

            if (isFrenchOrGermanUrl(shopperUrl)) {
                return true;
            }

            if ((shopperCountry != null) && (shopperCountry.equals("ye"))) {
                return true;
            }

            if (isWorldwideUrl(shopperUrl) && (shopperCountry != null) &&
                    (shopperCountry.equals("fr") || shopperCountry.equals("de")
                            || shopperCountry.equals("ee"))) {
                // French, Germany and Estonia are fieldwork only if it has worldwide url
                return true;
            }
        }

        return false;
    }
}
