/*
 * Getter-only holder: no setter or constructor in this class assigns the fields, so status, error,
 * attachmentID and the nested error's source may each be null.
 */
package com.cylara.mobiaudit.sync.dao;

/**
 * The media hub's reply to an uploaded chunk: the stored attachment's id, or an error.
 */
public class MHUploadAttachmentResponse {
	private String status;
	private UploadError error;
	private String attachmentID;

	public String getStatus() {
		return status;
	}

	public UploadError getError() {
		return error;
	}

	public String getAttachmentID() {
		return attachmentID;
	}

	public static class UploadError {
		private String source;

		public String getSource() {
			return source;
		}
	}
}
