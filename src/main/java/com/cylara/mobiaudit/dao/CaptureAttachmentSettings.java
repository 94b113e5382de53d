/*
 * Stacks capture settings from several sources. The Boolean flags have three states, and merge
 * copies only the fields another instance has set. A later merge therefore wins, and its unset
 * fields keep the earlier values. The copy constructor is just a merge into an all-null instance.
 */
package com.cylara.mobiaudit.dao;

/**
 * Which ways of capturing an attachment the survey may offer. A null field is "not set".
 */
public class CaptureAttachmentSettings {
    /**
     * Boxed Booleans, so null means "not set"; a reader must check for null before unboxing, or it
     * gets a NullPointerException.
     */
    public Boolean allowTakingPhoto;
    public Boolean allowPickingImage;
    public Boolean allow3rdPartyImageCapture;
    public Boolean allowRecordingAudio;
    public Boolean allowPickingAudio;
    public Boolean allow3rdPartyAudioRecorders;
    public Boolean allowRecordingVideo;
    public Boolean allowPickingVideo;
    public Boolean allow3rdPartyVideoRecorders;
    public Boolean captureToInternal;

    public CaptureAttachmentSettings() {
    }

    public CaptureAttachmentSettings(CaptureAttachmentSettings other) {
        // A null source leaves every field null.
        merge(other);
    }

    /**
     * Takes every field that the other settings set.
     */
    public void merge(CaptureAttachmentSettings other) {
        // Merging null changes nothing.
        if (other == null) {
            return;
        }
        // An explicit false overrides an earlier true: with this true and other false the result
        // is false, but if other is null it stays true.
        if (other.allowTakingPhoto != null) allowTakingPhoto = other.allowTakingPhoto;
        if (other.allowPickingImage != null) allowPickingImage = other.allowPickingImage;
        if (other.allow3rdPartyImageCapture != null) allow3rdPartyImageCapture = other.allow3rdPartyImageCapture;
        if (other.allowRecordingAudio != null) allowRecordingAudio = other.allowRecordingAudio;
        if (other.allowPickingAudio != null) allowPickingAudio = other.allowPickingAudio;
        if (other.allow3rdPartyAudioRecorders != null) allow3rdPartyAudioRecorders = other.allow3rdPartyAudioRecorders;
        if (other.allowRecordingVideo != null) allowRecordingVideo = other.allowRecordingVideo;
        if (other.allowPickingVideo != null) allowPickingVideo = other.allowPickingVideo;
        if (other.allow3rdPartyVideoRecorders != null) allow3rdPartyVideoRecorders = other.allow3rdPartyVideoRecorders;
        if (other.captureToInternal != null) captureToInternal = other.captureToInternal;
    }
}
