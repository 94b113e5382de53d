/*
 * Holds one survey instance in three parts: the server-owned details (names, places, dates, flags,
 * custom properties), the device's own work on it (status, XML, timers, discards, screen-outs,
 * counts), and a transient link to its profile. id is used for local storage, and getServerID,
 * which falls back to id, is used for the server. A sync merges a fresh server copy in through
 * UpdateWithRemoteOnSync, and newInstance clones the object through Gson to start a new local
 * survey. The profile must be set before initLocationLogoLocalURL or deleteSurveyFiles, because
 * both read it.
 */
package com.cylara.mobiaudit.dao;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.cylara.mobiaudit.model.SurveyFileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import util.FileUtils;
import util.RequestUtil;

/**
 * One survey instance of an inbox. "id" is the local key (files, inbox maps); a survey made on the
 * device starts as a temp survey with its own id until the server gives it an instance id, kept
 * in serverID. A survey read from the server has no serverID of its own: its id is the server id.
 */
public class Survey {
    public String id;
    private String serverID;
    public String protoId;
    public String versionid;
    private String generationVersion;
    private String templeteSurveyId;

    private String name;
    private String location;
    private String locationName;
    private String city;
    private String locid;
    private String clientID;
    private String clientName;
    private String familyID;
    private String familyName;
    private String scriptKey;
    private String scriptTitle;
    private Integer evaluationTypeID;
    private String locationLogo;
    private String locationLogoLocalURL;
    private String lat;
    private String lon;
    private String accuracy;

    private Date dueUtcDate;
    private Date startUtcDate;
    private Date plannedDate;
    private String timestamp;

    private boolean closed;
    private boolean template;
    private boolean returnedToShopper;
    private boolean acceptanceRequired;
    private boolean certificationRequired;
    /**
     * Starts true. When Gson builds a Survey through its no-argument constructor, a reply without
     * this key leaves the survey visible.
     */
    private boolean inboxVisibility = true;
    private boolean allowAttachments;
    private boolean allowPracticeMode;
    private String allowSendIncomplete;
    private List<CustomPropertyMapping> customPropertyMapping;
    private List<CustomProperty> customProperties;
    private List<InstanceCustomProperty> instanceCustomProperties;

    public boolean saved;
    public boolean sync;
    public boolean grayed;
    public boolean hasAttachments;
    public String declineReason;
    /**
     * transient, so Gson skips it and a survey that is read back or cloned starts with submitting
     * false.
     */
    public transient boolean submitting;
    private boolean temp;
    /**
     * Set only by setTemp and copyWasTempAtributesFrom, and never cleared in this class.
     */
    private boolean wasTemp;
    private boolean practice;
    private boolean shouldSubmitOnCompleted;
    private boolean loadPredefinedOnly;
    private boolean moreVisible;
    private String stat;
    private String work;
    private int warnings;
    private String headDate;
    private String headTime;
    private String headTimeOut;
    private String parsedXML;
    private String skipped;
    private String localShopperNote;
    /**
     * The accumulated milliseconds are stored. The start stamps below are transient, so a timer
     * still running when the survey is stored or cloned is lost, and its stop call adds nothing.
     */
    private long activeTime;
    private long totalTime;
    private transient long activeStart;
    private transient long totalStart;
    /**
     * Both lists start empty. Their getters hand out copies, so only the add and remove methods
     * change them.
     */
    private ArrayList<Date> discards = new ArrayList<>();
    private ArrayList<Date> screenOuts = new ArrayList<>();
    private int suspendCount;
    private int imageCount;

    /**
     * transient, so Gson neither stores nor clones it. newInstance copies it by hand, and a survey
     * that is read back needs setProfile again.
     */
    private transient Profile profile;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    /**
     * A server survey has no serverID, so its id is already the server id. A temp survey's
     * serverID stays null until the server creates it.
     */
    public String getServerID() { return serverID != null ? serverID : id; }

    public void setServerID(String serverID) { this.serverID = serverID; }

    /**
     * Example: a local survey "a1" that was given server id "77" logs as "a1/77", and a server
     * survey "77" logs as "77/77".
     */
    public String getIdForLogs() { return id + "/" + getServerID(); }

    /**
     * A temp survey has no server instance yet, so it reports an empty id to the inbox.
     */
    public String getIdForInbox() { return isTemp() ? "" : getServerID(); }

    public String getProtoId() { return protoId; }

    public void setVersionid(String versionid) { this.versionid = versionid; }

    public String getGenerationVersion() { return generationVersion; }

    public String getTempleteSurveyId() { return templeteSurveyId; }

    public Profile getProfile() { return profile; }

    public void setProfile(Profile profile) { this.profile = profile; }

    public String getName() { return name; }

    public String getUnescapedName() { return RequestUtil.unescape(name); }

    /**
     * Unescapes first and then HTML-encodes, so characters such as < and & show as text in markup
     * and a stored escape is not encoded twice.
     */
    public String getEscapedName() { return TextUtils.htmlEncode(getUnescapedName()); }

    public String getLocation() { return location; }

    public String getEscapedLocation() { return TextUtils.htmlEncode(RequestUtil.unescape(location)); }

    public String getLocationName() { return locationName; }

    public String getCity() { return city; }

    public String getLocid() { return locid; }

    public String getClientID() { return clientID; }

    public String getClientName() { return clientName; }

    public String getClientNameUnescaped() { return RequestUtil.unescape(clientName); }

    public String getFamilyID() { return familyID; }

    public String getFamilyNameUnescaped() { return RequestUtil.unescape(familyName); }

    public String getScriptKey() { return scriptKey; }

    public String getScriptTitle() { return scriptTitle; }

    public Integer getEvaluationTypeID() { return evaluationTypeID; }

    public String getLocationLogo() { return locationLogo; }

    public String getLocationLogoUnescaped() { return RequestUtil.unescape(locationLogo); }

    public void setLocationLogo(String locationLogo) { this.locationLogo = locationLogo; }

    /**
     * Points at the file that the sync downloads the logo to, named by the hash of its full URL.
     */
    public void initLocationLogoLocalURL() {
        String uri = getLocationLogoUnescaped();
        // A missing or blank logo clears the local URL, so no older file stays pointed at.
        if (uri == null || uri.trim().equals("")) {
            locationLogoLocalURL = null;
            return;
        }
        // A relative logo path is joined to the profile's base URL, so the hash is taken over the
        // same full URL the sync downloads. This line reads profile, so it must be set for
        // relative paths.
        if (!(uri.startsWith("http://") || uri.startsWith("https://"))) {
            uri = profile.getUrl() + uri;
        }
        // The result is a file URI string for the hashed name in the storage directory; the file
        // may not have been downloaded yet.
        locationLogoLocalURL = Uri.fromFile(new File(FileUtils.getStorageDir(), SurveyFileStore.hashUrl(uri))).toString();
    }

    public LatLng getLatLng() {
        try {
            // parseDouble throws on a null or non-numeric lat or lon, and the catch turns that
            // into a null result.
            return new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
        } catch (Exception e) {
            return null;
        }
    }

    public String getAccuracy() { return accuracy; }

    public Date getDueUtcDate() { return dueUtcDate; }

    public Date getStartUtcDate() { return startUtcDate; }

    public Date getPlannedDate() { return plannedDate; }

    /**
     * A missing start date counts as passed, and so does a start equal to now, because only a
     * start after now is excluded.
     */
    public boolean isStartDatePassed() { return startUtcDate == null || !startUtcDate.after(new Date()); }

    /**
     * The opposite default: a missing planned date never counts as passed, and neither does a date
     * equal to now.
     */
    public boolean isPlannedDatePassed() { return plannedDate != null && plannedDate.before(new Date()); }

    public String getTimestamp() { return timestamp; }

    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }

    /**
     * Returns an empty string instead of null, for callers that concatenate or compare.
     */
    public String getTimestampString() { return timestamp == null ? "" : timestamp; }

    public boolean isClosed() { return closed; }

    public boolean isTemplate() { return template; }

    public boolean isReturnedToShopper() { return returnedToShopper; }

    public boolean isAcceptanceRequired() { return acceptanceRequired; }

    public boolean isCertificationRequired() { return certificationRequired; }

    public boolean isInboxVisibility() { return inboxVisibility; }

    public boolean isAllowAttachments() { return allowAttachments; }

    public void setAllowAttachments(boolean allowAttachments) { this.allowAttachments = allowAttachments; }

    public boolean isHasAttachments() { return hasAttachments; }

    public void setHasAttachments(boolean hasAttachments) { this.hasAttachments = hasAttachments; }

    public boolean isAllowPracticeMode() { return allowPracticeMode; }

    public String getAllowSendIncomplete() { return allowSendIncomplete; }

    public List<CustomPropertyMapping> getCustomPropertyMapping() { return customPropertyMapping; }

    public List<CustomProperty> getCustomProperties() { return customProperties; }

    public void setCustomProperties(List<CustomProperty> customProperties) { this.customProperties = customProperties; }

    public List<InstanceCustomProperty> getInstanceCustomProperties() { return instanceCustomProperties; }

    public void setInstanceCustomProperties(List<InstanceCustomProperty> instanceCustomProperties) {
        this.instanceCustomProperties = instanceCustomProperties;
    }

    /**
     * "name: value" per property, one a line (HTML); null when there are none.
     */
    public String getCustomPropertiesString() {
        if (customProperties == null || customProperties.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (CustomProperty p : customProperties) {
            // The break goes only between entries, so a single property gives "a: 1" with no
            // break.
            if (sb.length() > 0) {
                sb.append("<br/>");
            }
            // String.valueOf turns a null name or value into "null" before encoding, so htmlEncode
            // never gets null.
            sb.append(TextUtils.htmlEncode(String.valueOf(p.getName()))).append(": ")
                    .append(TextUtils.htmlEncode(String.valueOf(p.getValue())));
        }
        return sb.toString();
    }

    public String getCustomPropertiesStringForStartDialog() {
        String s = getCustomPropertiesString();
        // Every separator becomes a bold close and open, so "a: 1<br/>b: 2" turns into "<b>a:
        // 1</b><br/><b>b: 2</b>". Names and values were HTML-encoded, so a literal "<br/>" can
        // only be a separator.
        return s == null ? null : "<b>" + s.replace("<br/>", "</b><br/><b>") + "</b>";
    }

    public boolean isTemp() { return temp; }

    /**
     * A temp survey that the server has created keeps its local id and counts as "was temp".
     */
    public void setTemp(boolean temp) {
        // Only a change from true to false marks wasTemp. Setting false again, or going back to
        // true, leaves it as it is.
        if (this.temp && !temp) {
            wasTemp = true;
        }
        this.temp = temp;
    }

    public boolean wasTemp() { return wasTemp; }

    /**
     * Moves a temp survey's local identity onto a fresh server copy: its local id, its server id
     * (read through getServerID, so the local id if none was stored), the wasTemp mark and its
     * template, so files keyed by id stay where they are.
     */
    public void copyWasTempAtributesFrom(Survey local) {
        id = local.id;
        serverID = local.getServerID();
        wasTemp = true;
        templeteSurveyId = local.templeteSurveyId;
    }

    /**
     * Takes what the server owns (names, places, dates, flags) and keeps the local work.
     */
    public void UpdateWithRemoteOnSync(Survey remote) {
        // Copies field by field. Ids, versions, logo, timestamp, custom property values and all
        // local work are not copied, so a new server-owned field reaches existing surveys only if
        // it is added here.
        name = remote.name;
        location = remote.location;
        locationName = remote.locationName;
        city = remote.city;
        locid = remote.locid;
        clientID = remote.clientID;
        clientName = remote.clientName;
        familyID = remote.familyID;
        familyName = remote.familyName;
        scriptKey = remote.scriptKey;
        scriptTitle = remote.scriptTitle;
        evaluationTypeID = remote.evaluationTypeID;
        lat = remote.lat;
        lon = remote.lon;
        accuracy = remote.accuracy;
        dueUtcDate = remote.dueUtcDate;
        startUtcDate = remote.startUtcDate;
        plannedDate = remote.plannedDate;
        closed = remote.closed;
        template = remote.template;
        returnedToShopper = remote.returnedToShopper;
        acceptanceRequired = remote.acceptanceRequired;
        certificationRequired = remote.certificationRequired;
        inboxVisibility = remote.inboxVisibility;
        allowAttachments = remote.allowAttachments;
        allowPracticeMode = remote.allowPracticeMode;
        allowSendIncomplete = remote.allowSendIncomplete;
        customPropertyMapping = remote.customPropertyMapping;
    }

    /**
     * A new local survey to open: a practice copy, or for a template a temp instance that the sync
     * asks the server to create.
     */
    public Survey newInstance(boolean practice) {
        Gson gson = new Gson();
        // Deep copy through a Gson round trip. Transient fields (profile, submitting, timer
        // stamps) are dropped, which is why profile is set again below.
        Survey copy = gson.fromJson(gson.toJson(this), Survey.class);
        // A fresh random id gives the copy its own files and inbox key, apart from the source.
        copy.id = UUID.randomUUID().toString();
        copy.profile = profile;
        copy.practice = practice;
        // From a template, the copy becomes a temp, non-template instance that records the
        // template's server id, and its screen-outs are emptied. Discards, and everything in a
        // non-template copy, carry over from the source.
        if (template) {
            copy.template = false;
            copy.temp = true;
            copy.templeteSurveyId = getServerID();
            copy.screenOuts = new ArrayList<>();
        }
        return copy;
    }

    public boolean isPractice() { return practice; }

    public boolean getSaved() { return saved; }

    public void setSaved(boolean saved) { this.saved = saved; }

    public void setSync(boolean sync) { this.sync = sync; }

    public String getStat() { return stat; }

    public void setStat(String stat) { this.stat = stat; }

    public String getWork() { return work; }

    public void setWork(String work) { this.work = work; }

    public int getWarnings() { return warnings; }

    public void setWarnings(int warnings) { this.warnings = warnings; }

    public boolean isShouldSubmitOnCompleted() { return shouldSubmitOnCompleted; }

    public void setShouldSubmitOnCompleted(boolean shouldSubmitOnCompleted) {
        this.shouldSubmitOnCompleted = shouldSubmitOnCompleted;
    }

    public boolean isLoadPredefinedOnly() { return loadPredefinedOnly; }

    public void setLoadPredefinedOnly(boolean loadPredefinedOnly) { this.loadPredefinedOnly = loadPredefinedOnly; }

    public boolean isMoreVisible() { return moreVisible; }

    public void setMoreVisible(boolean moreVisible) { this.moreVisible = moreVisible; }

    public String getHeadDate() { return headDate; }

    public String getHeadTime() { return headTime; }

    public String getHeadTimeOut() { return headTimeOut; }

    public String getParsedXML() { return parsedXML; }

    public void setParsedXML(String parsedXML) { this.parsedXML = parsedXML; }

    public String getSkipped() { return skipped; }

    public String getLocalShopperNote() { return localShopperNote; }

    public void setLocalShopperNote(String localShopperNote) { this.localShopperNote = localShopperNote; }

    public void clearLocalShopperNote() { localShopperNote = null; }

    public long getActiveTime() { return activeTime; }

    public void setActiveTime(long activeTime) { this.activeTime = activeTime; }

    public long getTotalTime() { return totalTime; }

    public void setTotalTime(long totalTime) { this.totalTime = totalTime; }

    /**
     * Calling start twice without a stop moves the stamp, so the first stretch is not counted.
     */
    public void activeTimeStart() { activeStart = System.currentTimeMillis(); }

    public void activeTimeStop() {
        // Adds the time since activeTimeStart and resets the stamp, so a second stop, or a stop
        // without a start, adds nothing. Example: start at 1000 ms and stop at 4000 ms adds 3000.
        if (activeStart > 0) {
            activeTime += System.currentTimeMillis() - activeStart;
            activeStart = 0;
        }
    }

    public void totalTimeStart() { totalStart = System.currentTimeMillis(); }

    public void totalTimeStop() {
        // Same rule as activeTimeStop, applied to the total-time counter.
        if (totalStart > 0) {
            totalTime += System.currentTimeMillis() - totalStart;
            totalStart = 0;
        }
    }

    /**
     * A copy, so callers may remove entries while they walk it.
     */
    public ArrayList<Date> getDiscards() { return new ArrayList<>(discards); }

    public void addDiscard() { discards.add(new Date()); }

    /**
     * Removes the first entry equal to the date, by Date.equals, which means the same millisecond;
     * an unknown date changes nothing.
     */
    public void removeDiscard(Date date) { discards.remove(date); }

    public ArrayList<Date> getScreenOuts() { return new ArrayList<>(screenOuts); }

    public void addScreenOut() { screenOuts.add(new Date()); }

    public void removeScreenOut(Date date) { screenOuts.remove(date); }

    public int getSuspendCount() { return suspendCount; }

    public void setSuspendCount(int suspendCount) { this.suspendCount = suspendCount; }

    public void incrementSuspendCount() { suspendCount++; }

    public int getImageCount() { return imageCount; }

    public void setImageCount(int imageCount) { this.imageCount = imageCount; }

    /**
     * n may be negative to lower the count; nothing here keeps the count at or above zero.
     */
    public void addToImageCount(int n) { imageCount += n; }

    /**
     * Deletes this survey's folder: survey XML, view state and attachments.
     */
    public void deleteSurveyFiles() {
        // Needs profile set; the folder is found by profile id and the local id, not the server
        // id.
        SurveyFileStore.deleteSurveyFiles(profile.getId(), id);
    }
}
