/*
 * Records microphone audio straight into a survey's internal attachment storage and registers the
 * recording. start creates a MediaRecorder that writes AAC in an MPEG-4 container to
 * "/<profile>/<survey>/<random id>.txt". stopAndSave stops it, picks a display name not yet used
 * in the survey, writes metadata through AudioAttachmentHandler.buildMetadata and adds an
 * AttachmentImage to AttachmentStore. A non-null recorder marks a recording in progress, and start
 * and stopAndSave are synchronized on the instance so the two cannot overlap.
 */
package com.cylara.mobiaudit.survey;

import android.media.MediaRecorder;

import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.AttachmentStore;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import util.FileStore;
import util.FileUtils;

public class AudioRecorder {

	private final String questionId;
	private String baseName;
	/**
	 * At 0 the bare base name is used. startOrResume increments it before each new recording, so
	 * the first recording is named "<base>_1.mp4".
	 */
	private int nameSuffix;
	private MediaRecorder recorder;
	private String recordingId;
	private Survey survey;
	/**
	 * Always true, so every recording and its metadata go to internal storage.
	 */
	private final boolean internalStorage;
	private MediaRecorder.OnErrorListener errorListener;
	private MediaRecorder.OnInfoListener infoListener;

	public AudioRecorder(Survey survey, String baseName, String questionId) {
		this.baseName = baseName;
		this.questionId = questionId;
		this.survey = survey;
		this.internalStorage = true;
	}
	
	/**
	 * Returns true without doing anything while a recording is running. Otherwise it advances the
	 * name suffix and starts a new recording.
	 */
	public boolean startOrResume() throws IOException {
		if(recorder == null) {
			++nameSuffix;
			return start();
		}
		
		return true;
	}
	
	public void stop() {
		stopAndSave();
	}
	
	public void setErrorListener(MediaRecorder.OnErrorListener errorListener) {
		this.errorListener = errorListener;
	}
	
	/**
	 * Returns false rather than replacing a recording that is still running.
	 */
	public synchronized boolean start() throws IOException {
		if (recorder != null) {
			return false;
		}
	
		// A fresh id per recording names both the data file and the metadata file.
		recordingId = UUID.randomUUID().toString();
		
		String filename = textFilePath();
		FileStore.prepareFile(internalStorage, filename);
		File outputFile = FileStore.getFile(internalStorage, filename);
	
		recorder = new MediaRecorder();
		recorder.setOnErrorListener(errorListener);
		recorder.setOnInfoListener(infoListener);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setOutputFile(outputFile.getPath());
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		// Mono AAC at 8 kHz and 12800 bit/s.
		recorder.setAudioSamplingRate(8000);
		recorder.setAudioEncodingBitRate(12800);
		recorder.setAudioChannels(1);
		
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			recorder.release();
			recorder = null;
			throw e;
		}
	
		return true;
	}

	private String metaFilePath() {
		return "/" + survey.getProfile().getId() +"/"+ survey.getId()  +"/"+recordingId+"meta.txt";
	}

	private String textFilePath() {
		return "/" + survey.getProfile().getId() +"/"+ survey.getId()  +"/"+recordingId+".txt";
	}
	
	/**
	 * For example, base "Q5" and suffix 2 give "Q5_2.mp4".
	 */
	private String buildFileName() {
		return baseName + (nameSuffix > 0 ? "_" + nameSuffix : "") + ".mp4";
	}
	
	/**
	 * Check to find a name based on base name that isn't used by any image file in this survey
	 * @return the unused name
	 */
	private String uniqueFileName() {
		String name = buildFileName();
		HashSet<String> inUse = new HashSet<>();
		HashMap<String, AttachmentImage> attachmentList = AttachmentStore.getInstance().loadAttachments(survey.getProfile(), survey);
		if (attachmentList != null) {
			for (AttachmentImage image : attachmentList.values()) {
				inUse.add(image.getOriginalName());
			}
		}
		
		while (inUse.contains(name)) {
			++nameSuffix;
			name = buildFileName();
		}
		
		return name;	
	}
	
	public synchronized void stopAndSave() {
		// save and clear recorder
		if (recorder == null) {
			return;
		}
		// The recorder is released even if stop throws. In that case the exception propagates and
		// nothing is saved.
		try {
			recorder.stop();
		} finally {
			recorder.release();
			recorder = null;
		}
	    // Save to survey using AttachmentStore
		final String filePath = textFilePath();
		final String filename = uniqueFileName();
    	final File reducedFile = FileStore.getFile(internalStorage, filePath);
    	final long size = FileUtils.getFileSize(reducedFile.getPath());
    	// An empty recording is only logged; no attachment is registered for it.
    	if (size == 0) {
    		try {
	    		ActivityLog.log(survey.getProfile().getId(), survey.getId(), "A RECORD",
						"Empty audio recording file.");
    		} catch (Exception e) {
    			// ignore
    		}
    		return;
    	}

		// The title is the name without its 4-character ".mp4" extension, for example "Q5_2".
		final String metaData = new AudioAttachmentHandler().buildMetadata(reducedFile.getPath(), size, filename.substring(0, filename.length() - 4));
		final String metaDataPath = metaFilePath();
		FileStore.writeFile(internalStorage, metaDataPath,	metaData, false);
    	
        final AttachmentStore attachmentStore = AttachmentStore.getInstance();
        final HashMap<String,AttachmentImage> attachmentList = attachmentStore.getAttachments(
                survey.getProfile().getId(), survey.getId());
        final AttachmentImage aimg = new AttachmentImage();
        aimg.setOriginalName(filename);
        aimg.setDeleted(false);
        aimg.setInternalFile(internalStorage);
        aimg.setFilename(textFilePath());
        aimg.setMataFilePath(metaDataPath);
        aimg.setId(recordingId);
        // A null question id is stored as an empty string.
        aimg.setQid(questionId != null ? questionId : "");
        // Marks the attachment as captured by this recorder rather than through the picker flow.
        aimg.setSilentAudioRecording(true);
        aimg.setType("audio");
        aimg.setSynced(false);
        attachmentList.put(recordingId, aimg);

        // resave imagelist
        attachmentStore.saveAttachments(
                survey.getProfile().getId(),
                survey.getId(), attachmentList);
        // increment counter
        survey.addToImageCount(1);	
	}


}
