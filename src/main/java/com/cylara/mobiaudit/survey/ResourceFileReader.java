/*
 * Reads a survey resource's file and returns it as a UTF-8 string. read finds the resource by guid
 * in the inbox of the activity survey's profile, opens its file through FileUtils.openFile with a
 * leading slash, and copies it into a StringBuilder in 8192-character chunks. An unknown guid and
 * any read failure both surface as a RuntimeException.
 */
package com.cylara.mobiaudit.survey;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.model.InboxStore;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import util.FileUtils;

public class ResourceFileReader implements ResourceReader {

	private final SurveyActivity activity;
	private final InboxStore dataStore;

	public ResourceFileReader(SurveyActivity activity, InboxStore dataStore) {
		this.activity = activity;
		this.dataStore = dataStore;
	}
	
	@Override
	public String read(String guid) {
		Profile profile = activity.survey.getProfile();
		Resource resource = dataStore.getInbox(profile.getId()).getResource(guid);
		// This exception is thrown outside the try block, so it reaches the caller unwrapped.
		if (resource == null) {
			throw new RuntimeException("No resource found with guid: " + guid);
		}
		FileInputStream fis;
		try {
			
			fis = FileUtils.openFile("/" + resource.getFilename());
			
			StringBuilder sb = new StringBuilder();
			// Closing the reader also closes the underlying file stream.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {
				char[] buffer = new char[8192];
				int count;
				while ((count = reader.read(buffer)) != -1) {
				    sb.append(buffer, 0, count);
				}
			}
			return sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Checked I/O errors are wrapped because the interface method declares no exceptions.
			throw new RuntimeException(ex);
		}
	}

}
