/*
 * Getter-only holder of the upload target URL and the form fields to send with it; nothing in this
 * class sets them, so either may be null.
 */
package com.cylara.mobiaudit.sync.dao;

import java.util.Map;

/**
 * Reply of UploadAttachmentToMediaHub.asp: where to post the file, and the form data to post
 * with it.
 */
public class UploadAttachmentResponse {
	private String uploadUrl;
	private Map<String, String> formData;

	public String getUploadUrl() {
		return uploadUrl;
	}

	public Map<String, String> getFormData() {
		return formData;
	}
}
