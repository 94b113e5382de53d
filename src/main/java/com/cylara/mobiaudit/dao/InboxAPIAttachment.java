/*
 * Carries one attachment's description between the inbox API reply and the survey page: its ids,
 * the stored file's name, extension, path and content type, its size, position and question, the
 * date it was attached, and an optional image size. Every field is set and read through plain
 * accessors, and nothing is computed or checked here, so values pass through exactly as they were
 * given.
 */
package com.cylara.mobiaudit.dao;

/**
 * An attachment as the inbox API lists it (server reply and the survey page's getAttachments).
 */
public class InboxAPIAttachment {
    private String surveyInstanceID;
    private String attachmentID;
    private String fileName;
    private String fileExtension;
    private String filePath;
    private String contentType;
    private String password;
    private String attachmentPosition;
    private String internalIDFull;
    private String protoQuestionID;
    /**
     * A primitive long, so the size reads 0 until it is set, with no separate "unknown" value.
     */
    private long fileSizeInBytes;
    /**
     * Kept as text; this class does no date parsing or formatting.
     */
    private String dateAttached;
    /**
     * Boxed integers, so width and height can stay null, which is distinct from a size of 0.
     */
    private Integer surveyImageWidth;
    private Integer surveyImageHeight;

    /**
     * The survey instance id can be set but has no getter in this class.
     */
    public void setSurveyInstanceID(String surveyInstanceID) { this.surveyInstanceID = surveyInstanceID; }

    public String getAttachmentID() { return attachmentID; }

    public void setAttachmentID(String attachmentID) { this.attachmentID = attachmentID; }

    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getFileExtension() { return fileExtension; }

    public void setFileExtension(String fileExtension) { this.fileExtension = fileExtension; }

    public String getFilePath() { return filePath; }

    public void setFilePath(String filePath) { this.filePath = filePath; }

    public String getContentType() { return contentType; }

    public void setContentType(String contentType) { this.contentType = contentType; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }

    public String getAttachmentPosition() { return attachmentPosition; }

    public void setAttachmentPosition(String attachmentPosition) { this.attachmentPosition = attachmentPosition; }

    public String getInternalIDFull() { return internalIDFull; }

    public void setInternalIDFull(String internalIDFull) { this.internalIDFull = internalIDFull; }

    public String getProtoQuestionID() { return protoQuestionID; }

    public void setProtoQuestionID(String protoQuestionID) { this.protoQuestionID = protoQuestionID; }

    public long getFileSizeInBytes() { return fileSizeInBytes; }

    public void setFileSizeInBytes(long fileSizeInBytes) { this.fileSizeInBytes = fileSizeInBytes; }

    public String getDateAttached() { return dateAttached; }

    public void setDateAttached(String dateAttached) { this.dateAttached = dateAttached; }

    public Integer getSurveyImageWidth() { return surveyImageWidth; }

    public void setSurveyImageWidth(Integer surveyImageWidth) { this.surveyImageWidth = surveyImageWidth; }

    public Integer getSurveyImageHeight() { return surveyImageHeight; }

    public void setSurveyImageHeight(Integer surveyImageHeight) { this.surveyImageHeight = surveyImageHeight; }
}
