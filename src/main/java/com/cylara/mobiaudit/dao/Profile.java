/*
 * Holds one account's login data, server URL, lock state, database passwords, server-side
 * attributes and a set of discarded survey server IDs. Four constructors fill different subsets of
 * fields, and setters adjust the rest afterwards. When the MAJ flag is set, getUrl and getMspName
 * return an empty string, and so do the display strings built on getUrlShort. The cookie store is
 * created lazily under the object's monitor.
 */
package com.cylara.mobiaudit.dao;

import java.util.HashSet;
import java.util.UUID;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public class Profile {
   private Boolean active;
   private Boolean wasActive;
   private String username;
   private String GCMRegistrationId;
   private String PIN;
   private String password;
   private String url;
   private boolean isTour;
   private boolean MAJLogedOut;
   private boolean isMAJ;
   private String mspName;
   private String mspId;
   private String mspEmail;
   private String mspPhone;
   private boolean isMobalyticsDemo;
   private String id;
   private String identityAlias;
   /**
    * Fields marked transient here and below are left out by serializers that honour the modifier,
    * such as Java serialization, so they hold only in-memory state.
    */
   public transient String cachedIdentityAlias;
   private transient CookieStore cookieStore;
   private HashSet<String> discardedSurvey;
   private boolean isOAuth;
   private String velocityUserUuid;
   private String storageDBPassword;
   private String geoTrackingDBPassword;
   private boolean geoTrackingIsStoped = false;
   private boolean encrytedFileFormatV2 = false;
   public transient boolean isFirstSync = true;
   public transient boolean opposRefreshOnLoad = false;

   /**
    * Package-private lock flag and reason, set separately through setLocked and setLockReason;
    * nothing here keeps the two consistent.
    */
   boolean locked;
   LockReason lockReason;
   public static enum LockReason {
      AUTH_ERROR,
      FAILED_ATTEMPTS,
      OAUTH_MIGRATION,
      FORCE_PASSWORD_CHANGE
   }

   public Profile() {
   }

   /**
    * Copies only username, password, URL, active flag and ID. Everything else, including the
    * database passwords, the discarded set and the cookie store, starts empty.
    */
   public Profile(Profile orignal) {
      this.username = orignal.username;
      this.password = orignal.password;
      this.url = orignal.url;
      this.active = orignal.active;
      this.id = orignal.id;
   }

   /**
    * Marks the profile active, generates fresh random UUIDs for both database passwords and sets
    * the V2 file-format flag.
    */
   public Profile(String username, String password, String url) {
      this.username = username;
      this.password = password;
      this.url = url;
      this.active = true;
      initStorageDBPassword();
      initGeoTrackingDBPassword();
      encrytedFileFormatV2 = true;
   }

   /**
    * Unlike the three-argument form, leaves both database passwords null and the V2 flag false.
    */
   public Profile(String username, String password, String url, Boolean active) {
      this.username = username;
      this.password = password;
      this.url = url;
      this.active = active;
   }

   /**
    * The set is created on first use, so getDiscardedSurvey returns null until discardedAdd or
    * discardedRemove has run once.
    */
   public void discardedAdd(String surveyServerId) {
      if (discardedSurvey == null) {
         discardedSurvey = new HashSet<String>();
      }
      discardedSurvey.add(surveyServerId);
   }

   public void discardedRemove(String surveyServerId) {
      if (discardedSurvey == null) {
         discardedSurvey = new HashSet<String>();
      }
      discardedSurvey.remove(surveyServerId);
   }

   public Boolean getActive() {
      return active;
   }

   public String getCachedIdentityAlias() {
      return cachedIdentityAlias;
   }

   /**
    * Synchronized, like setCookieStore, so two threads asking at the same moment share one store
    * instead of each creating its own.
    */
   public synchronized CookieStore getCookieStore() {

      // Initialize cookie store only on demand
      if (cookieStore == null) {
         cookieStore = new BasicCookieStore();
      }
      return cookieStore;
   }

   public HashSet<String> getDiscardedSurvey() {
      return discardedSurvey;
   }

   public String getGCMRegistrationId() {
      return GCMRegistrationId;
   }

   public String getGeoTrackingDBPassword() {
      return geoTrackingDBPassword;
   }

   public String getId() {
      return id;
   }

   public String getIdentityAlias() {
      return identityAlias;
   }

   public Boolean getIsTour() {
      return isTour;
   }

   public LockReason getLockReason() {
      return lockReason;
   }

   public String getMspEmail() {
      return mspEmail;
   }

   public String getMspId() {
      return mspId;
   }

   public String getMspName() {
      return isMAJ ? "" : mspName;
   }

   public String getMspPhone() {
      return mspPhone;
   }

   public String getPIN() {
      return PIN;
   }

   public String getPassword() {
      return password;
   }

   public String getProfileString() {
      return getUsername() + "@" + getUrlShort();
   }

   public String getProfileStringInbox() {
      return getUsername() + " (" + getUrlShort() + ")";
   }

   public String getProfileStringSync() {
      return getUsername() + "<br/>" + getUrlShort();
   }

   /**
    * Builds an HTML fragment: the username in one font tag, then after a line break the short URL
    * in grey, followed by another break and a non-breaking space.
    */
   public String getProfileStringSyncError() {
      return "<font  size='16sp'>" + getUsername() + "</font>" + "<br/>" + "<font color='#9F9F9F' size='14sp'>" + getUrlShort() + "<br/>&nbsp;</font>";
   }

   public String getStorageDBPassword() {
      return storageDBPassword;
   }

   /**
    * When isMAJ is true the stored URL is replaced by an empty string, which every profile display
    * string then shows as an empty host part.
    */
   public String getUrl() {
      return isMAJ ? "" : url;
   }

   public String getUrlShort() {
      String fullUrl = getUrl();
      if (fullUrl.startsWith("https://")) {
         fullUrl = fullUrl.substring("https://".length());
      } else if (fullUrl.startsWith("http://")) {
         fullUrl = fullUrl.substring("http://".length());
      }
      return fullUrl;
   }

   public String getUsername() {
      return username;
   }

   public String getVelocityUserUuid() {
      return velocityUserUuid;
   }

   public Boolean getWasActive() {
      return wasActive;
   }

   /**
    * Replaces the current value with a new random UUID string; initStorageDBPassword does the same
    * for the storage password.
    */
   public void initGeoTrackingDBPassword() {
      setGeoTrackingDBPassword(UUID.randomUUID().toString());
   }

   public void initStorageDBPassword() {
      setStorageDBPassword(UUID.randomUUID().toString());
   }

   public boolean isEncrytedFileFormatV2() {
      return encrytedFileFormatV2;
   }

   public boolean isGeoTrackingIsStoped() {
      return geoTrackingIsStoped;
   }

   public boolean isLocked() {
      return locked;
   }
   public boolean isMAJ() {
      return isMAJ;
   }
   public boolean isMAJLogedOut() {
      return MAJLogedOut;
   }
   public boolean isMobalyticsDemo() {
      return isMobalyticsDemo;
   }
   public boolean isOAuth() {
      return isOAuth;
   }

   public void setActive(Boolean active) {
      this.active = active;
   }

   public void setCachedIdentityAlias(String cachedIdentityAlias) {
      this.cachedIdentityAlias = cachedIdentityAlias;
   }

   public synchronized void setCookieStore(CookieStore cookieStore) {
      this.cookieStore = cookieStore;
   }

   public void setEncrytedFileFormatV2(boolean encrytedFileFormatV2) {
      this.encrytedFileFormatV2 = encrytedFileFormatV2;
   }

   public void setGCMRegistrationId(String gCMRegistrationId) {
      GCMRegistrationId = gCMRegistrationId;
   }

   public void setGeoTrackingDBPassword(String geoTrackingDBPassword) {
      this.geoTrackingDBPassword = geoTrackingDBPassword;
   }

   public void setGeoTrackingIsStoped(boolean geoTrackingIsStoped) {
      this.geoTrackingIsStoped = geoTrackingIsStoped;
   }

   public void setId(String id) {
      this.id = id;
   }

   public void setIdentityAlias(String identityAlias) {
      this.identityAlias = identityAlias;
   }

   public void setIsTour(Boolean isTour) {
      this.isTour = isTour;
   }

   public void setLockReason(LockReason lockReason) {
      this.lockReason = lockReason;
   }

   public void setLocked(boolean locked) {
      this.locked = locked;
   }

   public void setMAJ(boolean isMAJ) {
      this.isMAJ = isMAJ;
   }

   public void setMAJLogedOut(boolean mAJLogedOut) {
      MAJLogedOut = mAJLogedOut;
   }

   public void setMobalyticsDemo(boolean isMobalyticsDemo) {
      this.isMobalyticsDemo = isMobalyticsDemo;
   }

   public void setMspEmail(String mspEmail) {
      this.mspEmail = mspEmail;
   }

   public void setMspId(String mspId) {
      this.mspId = mspId;
   }

   public void setMspName(String mspName) {
      this.mspName = mspName;
   }

   public void setMspPhone(String mspPhone) {
      this.mspPhone = mspPhone;
   }

   public void setOAuth(boolean isOAuth) {
      this.isOAuth = isOAuth;
   }

   public void setPIN(String pIN) {
      PIN = pIN;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public void setStorageDBPassword(String storageDBPassword) {
      this.storageDBPassword = storageDBPassword;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   public void setVelocityUserUuid(String velocityUserUuid) {
      this.velocityUserUuid = velocityUserUuid;
   }

   public void setWasActive(Boolean wasActive) {
      this.wasActive = wasActive;
   }
}
