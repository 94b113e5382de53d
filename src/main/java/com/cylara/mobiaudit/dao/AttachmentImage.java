/*
 * Holds one survey attachment as plain get/set fields that mark where its file lives and whether
 * it has been synced or deleted. The only derived value is the MIME type, worked out from the file
 * name's extension with the attachment type as a fallback. timeCreated defaults to the moment the
 * object is built, unless a setter overwrites it.
 */
package com.cylara.mobiaudit.dao;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * One attachment of a survey: a file on the device (filename) and, once synced, on the server (id).
 * type is "image", "audio", "video" or "nosupported".
 */
public class AttachmentImage {
    private String id;
    private String qid;
    private String password;
    private String filename;
    private String originalName;
    private String type;
    private boolean silentAudioRecording;
    private boolean internalFile;
    private boolean synced;
    private boolean deleted;
    /**
     * Wall-clock milliseconds at construction; setTimeCreated replaces it when a stored value is
     * known.
     */
    private long timeCreated = System.currentTimeMillis();
    private long fileSizeInBytes;
    private String attachmentPosition;
    /**
     * Boxed Integer, so null can mean an unknown size, unlike the primitive fields, which default
     * to 0 or false.
     */
    private Integer surveyImageWidth;
    private Integer surveyImageHeight;
    private String thumbnailFilePath;
    private String mataFilePath;
    private String onlineURL;
    private String urlForSurveyWebView;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getQid() { return qid; }

    public void setQid(String qid) { this.qid = qid; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }

    public String getFilename() { return filename; }

    public void setFilename(String filename) { this.filename = filename; }

    public String getOriginalName() { return originalName; }

    public void setOriginalName(String originalName) { this.originalName = originalName; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    /**
     * From the original name's extension, else from the type.
     */
    public String getAttachmentMimeType() {
        // Falls back to the device filename when no original name is known.
        String name = originalName != null ? originalName : filename;
        // Takes the text after the last dot, so "clip.final.M4A" gives "m4a"; a name with no dot
        // goes straight to the type fallback.
        if (name != null && name.lastIndexOf('.') >= 0) {
            // Lower-cased because MimeTypeMap matches lower-case extensions; Locale.US keeps an
            // "I" from turning into a dotless i under a Turkish locale.
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            // An extension the map does not know returns null and falls through to the type-based
            // default.
            if (mime != null) {
                return mime;
            }
        }
        // Type fallback: "audio" gives "audio/mpeg" and "video" gives "video/mp4", while "image",
        // "nosupported" and null all give "image/jpeg". For example, a name "note" with type
        // "audio" returns "audio/mpeg".
        if ("audio".equals(type)) {
            return "audio/mpeg";
        }
        if ("video".equals(type)) {
            return "video/mp4";
        }
        return "image/jpeg";
    }

    public boolean isSilentAudioRecording() { return silentAudioRecording; }

    public void setSilentAudioRecording(boolean silentAudioRecording) { this.silentAudioRecording = silentAudioRecording; }

    public boolean isInternalFile() { return internalFile; }

    public void setInternalFile(boolean internalFile) { this.internalFile = internalFile; }

    public boolean isSynced() { return synced; }

    public void setSynced(boolean synced) { this.synced = synced; }

    public boolean isDeleted() { return deleted; }

    public void setDeleted(boolean deleted) { this.deleted = deleted; }

    public long getTimeCreated() { return timeCreated; }

    public void setTimeCreated(long timeCreated) { this.timeCreated = timeCreated; }

    public long getFileSizeInBytes() { return fileSizeInBytes; }

    public void setFileSizeInBytes(long fileSizeInBytes) { this.fileSizeInBytes = fileSizeInBytes; }

    public String getAttachmentPosition() { return attachmentPosition; }

    public void setAttachmentPosition(String attachmentPosition) { this.attachmentPosition = attachmentPosition; }

    public Integer getSurveyImageWidth() { return surveyImageWidth; }

    public void setSurveyImageWidth(Integer surveyImageWidth) { this.surveyImageWidth = surveyImageWidth; }

    public Integer getSurveyImageHeight() { return surveyImageHeight; }

    public void setSurveyImageHeight(Integer surveyImageHeight) { this.surveyImageHeight = surveyImageHeight; }

    public void setThumbnailFilePath(String thumbnailFilePath) { this.thumbnailFilePath = thumbnailFilePath; }

    public String getMataFilePath() { return mataFilePath; }

    public void setMataFilePath(String mataFilePath) { this.mataFilePath = mataFilePath; }

    public void setOnlineURL(String onlineURL) { this.onlineURL = onlineURL; }

    public void setUrlForSurveyWebView(String urlForSurveyWebView) { this.urlForSurveyWebView = urlForSurveyWebView; }
}
