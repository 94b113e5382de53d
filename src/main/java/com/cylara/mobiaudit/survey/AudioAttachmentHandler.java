/*
 * Lets a survey question attach audio by recording it or choosing an existing file. launchPicker
 * stores the JavaScript callback formats and the question id, builds recorder, media-picker and
 * document intents, and starts a chooser under SurveyActivity.AUDIO_PICKER. On Android 10 and
 * later, when there are at least three options, it first shows a SourceTypeDialog. onPickerResult
 * takes the result and passes it through importSelectedAudio to importAudio, which copies the
 * file, writes JSON metadata from buildMetadata, registers an AttachmentImage in AttachmentStore
 * and evaluates the success format. launchPicker must run before onPickerResult, because the
 * formats, the question id and defaultUri it sets are read back there.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.InboxStore;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import fileio.FileCopier;
import intents.IntentHelper;
import localization.Localizer;
import util.FileStore;
import util.FileUtils;
import storage.ProfileFileCleaner;

public class AudioAttachmentHandler {
	/**
	 * Shared by every instance; it formats to whole seconds, so generated names look like
	 * AUDIO_yyyyMMdd_HHmmss.mp4.
	 */
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

	/**
	 * Fragment-manager tag under which the SourceTypeDialog is shown.
	 */
	private static final String dialogTag = "com.cylara.mobiaudit.survey.c";

	public SurveyActivity activity;

	/**
	 * String.format patterns evaluated as JavaScript in the activity. The success pattern gets the
	 * attachment id and "audio", and the failure pattern gets a reason text.
	 */
	String successFormat, failureFormat;
	String questionId;
	/**
	 * Set from the picker's "length" extra in onPickerResult, or "00:00" when that extra is
	 * absent. buildMetadata overwrites it whenever the media retriever reports a duration.
	 */
	String duration;
	
	/** 
	 * If set, used to construct a file name for the save attachment
	 */
	private String fileNameTemplate;
	
	/**
	 * Must be set before launchPicker, which reads its flags. On Android R and later, launchPicker
	 * also sets captureToInternal on this shared object.
	 */
	private CaptureAttachmentSettings captureSettings;
	
	/**
	 * Receives every name that resolveFileName settles on.
	 */
	private AttachmentNameRegistry attachmentNames = null;

	/**
	 * Output URI for an audio recording.
	 */
	private Uri defaultUri;

	/**
	 * Create a file name for a new audio
	 */
	private static String generateFileName() {
		return "AUDIO_" + timestampFormat.format(new Date()) + ".mp4";
	}

	/** Look up a localized string */
	private String translate(String key) {
		return Localizer.getInstance().getString(key);
	}

	/**
	 * Builds a file in the public Ringtones directory only for request code 9, and returns null
	 * for any other code.
	 */
	private static File createOutputFile(int requestCode) {
		File basePath = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
		switch (requestCode) {
		case 9:
			return new File(basePath.getPath() + File.separator
					+ generateFileName());
		default:
			return null;
		}

	}

	/**
	 * Used by the picker flow; both arguments are needed by resolveFileName and by the methods
	 * that read activity.
	 */
	public AudioAttachmentHandler(SurveyActivity activity, AttachmentNameRegistry attachmentNames) {
		this.activity = activity;
		this.attachmentNames = attachmentNames;
	}

	/**
	 * Leaves activity and attachmentNames null; AudioRecorder creates an instance this way only to
	 * call buildMetadata.
	 */
	public AudioAttachmentHandler() {
	}

	/**
	 * Build a file name to store the file as
	 */
	private String resolveFileName(String originalPath) {
		// With a template, the template text becomes the base name and the original extension is
		// kept. Without a template, the last path segment is used unchanged. Either way, the
		// chosen base name is registered in attachmentNames.
		String originalFilename;
		if (fileNameTemplate != null) {
			originalFilename = fileNameTemplate;

			// substitute in the original filename
			if (originalFilename.indexOf("%ORIGINALFILENAME%") >= 0) {
				// For example, template "Q1_%ORIGINALFILENAME%" and path "/x/rec.mp4" give
				// "Q1_rec".
				String realName = originalPath.substring(originalPath
						.lastIndexOf("/") + 1);
				String justFileName = realName.substring(0,
						realName.lastIndexOf("."));
				originalFilename = fileNameTemplate.replace(
						"%ORIGINALFILENAME%", justFileName);
			}

			// Asks for an attachment name not yet taken in this profile and survey, then appends
			// the original extension, such as ".mp4".
			String firstFreeFN = MobiAuditJSStuff.getFirstFreeAttachmentName(
					originalFilename, activity.profileId, activity.surveyId);
			attachmentNames.addName(firstFreeFN);
			return firstFreeFN
					+ originalPath.substring(originalPath.lastIndexOf("."));
		} else {
			originalFilename = originalPath.substring(originalPath.lastIndexOf("/") + 1);
			attachmentNames.addName(originalFilename);

		}
		return originalFilename;
	}
    
	void reportFailure(String reason) {
		// Stays silent when no failure format has been set, for example before launchPicker has
		// run.
		if (failureFormat != null) {
			activity.evaluateJs(String.format(Locale.US, failureFormat, reason));
		}
	}
    
	/**
	 * Import the selected audio
	 * Return null if there is none
	 * 
	 * @param data
	 * @return the attachment id of the selected audio
	 */
	public String importSelectedAudio(final Intent data) {
		String audioPath = null;
		String fileName = null;
		boolean isInternal = false;
		boolean doCopy = false;
		Uri audioUri = null;

		// A null intent means the recorder returned no data, so the output file from launchPicker
		// is used. A new one is made if defaultUri was never set.
		if (data == null) {
			if (defaultUri == null) defaultUri = outputUri(9);
			audioUri = defaultUri;
			audioPath = audioUri.getPath();
		} else if (data.hasExtra("EXTRA_KEY_USE_INTERNAL")) {
			audioPath = data.getStringExtra("EXTRA_KEY_USE_INTERNAL");
			isInternal = true;
			doCopy = false;
		} else {
			audioUri = data.getData();
			if (audioUri != null) {
				final String cursorUri = audioUri.toString();
				// Content URIs are queried for a direct file path ("_data"). If there is none, the
				// display name is used, with the URI string kept and doCopy set so importAudio
				// streams the file through the content resolver.
				Cursor cursor = activity.getContentResolver().query(audioUri, null, null, null, null);
				if (cursor == null) {
					audioPath = audioUri.getPath();
				} else {
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex("_data");

					int fileNameIndex =  cursor.getColumnIndex("_display_name");
					// If neither column exists, audioPath stays null and "no audio selected" is
					// reported.
					if (columnIndex > -1){
						audioPath = cursor.getString(cursor.getColumnIndex("_data"));
					} else if (fileNameIndex > -1){
						audioPath = cursorUri;
						doCopy = true;
						fileName = cursor.getString(fileNameIndex);
					}
					cursor.close();
				}
			} else {
				// An intent without a URI falls back to the launchPicker output file as well.
				audioUri = defaultUri;
				audioPath = audioUri.getPath();
			}
		}

		if (audioPath != null) {
			try {
				return importAudio(audioPath, isInternal, doCopy, fileName);
			} catch (Exception e) {
				e.printStackTrace();
				reportFailure("something strange happened");
				return null;
			}
		}
		reportFailure("no audio selected");

		return null;
	}

	/**
	 * Provides metadata about a file in json format
	 * 
	 * @param audioPath
	 *            path of the audio file
	 * @param copySize 
	 *            size of the file in bytes
	 * @param customName 
	 *            title to use instead of the file's own
	 */
	@SuppressLint("NewApi")
	public String buildMetadata(String audioPath, long copySize, String customName) {
		// Builds a JSON object with date, duration, mimetype, title and size, where size is
		// written as a quoted string, for example "size": "48213". If reading the file's metadata
		// fails, it falls back to the current time and the file name, and omits mimetype.
		String date = null;
		String title = null;
		boolean success = true;
		String metaJsonData = "{}";
		
		try {				
			// Get metadata
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// Throws for paths the retriever cannot open, which sends control to the fallback
			// below.
			retriever.setDataSource(audioPath); 
			String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// The retriever reports duration in milliseconds. When it gives none, the value from
			// onPickerResult is kept; if that is also null, String.valueOf writes the text "null".
			if(d != null) duration = d;
			
			title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			// With no embedded title, the last path segment is used, for example "rec.mp4".
			if(title == null) title = audioPath.substring(audioPath.lastIndexOf("/")+ 1);
			date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			if (date == null) {
				final Calendar cal = Calendar.getInstance();
				// With no embedded date, the current time is used, formatted as dd/MM/yyyy
				// HH:mm:ss.
				date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(cal.getTime());
			}
			// customName overrides both the embedded title and the file-name fallback.
			if (customName != null) title = customName;
			
			// JSONObject.quote escapes each value so that quotes or backslashes in a title cannot
			// break the JSON.
			metaJsonData = "{\"date\": "+JSONObject.quote(date)
					+",\"duration\": "+JSONObject.quote(String.valueOf(duration))
					+",\"mimetype\": "+JSONObject.quote(String.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)))
					+",\"title\": "+JSONObject.quote(title) + ","
					+"\"size\": \""+copySize 
					+"\"}";
			retriever.release();
			
		} catch (Exception e) {
			success = false;
			metaJsonData = "{}";
			e.printStackTrace();
		}
		
		if (!success) {
			// fall back to file info
			final Calendar cal = Calendar.getInstance();
			date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(cal.getTime());
			title = audioPath.substring(audioPath.lastIndexOf("/") + 1);
			if (customName != null) title = customName;

			metaJsonData = "{\"date\": "+JSONObject.quote(date)
					+",\"duration\": "+JSONObject.quote(String.valueOf(duration))
					+",\"title\": "+JSONObject.quote(title) + ","
					+"\"size\": \""+copySize 
					+"\"}";
		}

		
		return metaJsonData;
	}

	/**
	 * Retrieve the audio metadata for the given fileName
	 * @param fileName key of the attachment
	 */
	public String loadMetadata(String fileName) {
		// The attachment map is keyed by attachment id, which is the key importAudio uses when it
		// stores the entry.
		String metaData = "{}";
		AttachmentImage aimg = AttachmentStore.getInstance().getAttachments(activity.profileId, activity.surveyId).get(fileName);

		// Prefers the metadata path stored on the attachment. Otherwise it derives the path from
		// the data file name, so that "<id>.txt" becomes "<id>meta.txt" under the storage root.
		if(aimg.getMataFilePath() != null) {
			metaData = FileStore.readText(aimg.isInternalFile(),aimg.getMataFilePath());
		} else {
			String metaPath = BaseApplication.getStoragePath() + aimg.getFilename().replace(".txt","meta.txt");
			metaData = FileUtils.readFile(metaPath);
		}
		
		return metaData != null ? metaData : "{}";
	}
	
	void launchPicker(String successFormat, String failureFormat, String questionId) {
		// Clears the previous run's output file so that a stale one is never reused.
		this.defaultUri = null;
		this.failureFormat = failureFormat;
		this.successFormat = successFormat;
		this.questionId = questionId;
		
		// Picks from the MediaStore audio collection.
		final Intent pickIntent = new Intent();
		pickIntent.setAction(Intent.ACTION_PICK);
		pickIntent.setType("vnd.android.cursor.dir/audio");
		pickIntent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		
		// Opens any audio document through the system document picker.
		final Intent fileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
		fileIntent.setType("audio/*");

		//handle audio capture
		final Intent internalCaptureIntent = new Intent();
		internalCaptureIntent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		defaultUri = outputUri(9);
		IntentHelper.attachOutput(internalCaptureIntent, defaultUri);

		// Targets the app's own recorder component by class name within this package.
		Intent captureIntent = new Intent();
		captureIntent.setComponent(new ComponentName(BaseApplication.getAppContext().getPackageName(),
				"com.cylara.mobiaudit.audio.AudioHandler"));
		captureIntent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// we have no access to external storage
			captureSettings.captureToInternal = true;
		}
		// importSelectedAudio reads this path back, and importAudio prefixes it with
		// ProfileFileCleaner.getBasePath().
		if (captureSettings.captureToInternal) {
			// This is not actually a uri; it is used by the audio handler to save the file to the app folder
			captureIntent.putExtra(
					"EXTRA_KEY_USE_INTERNAL",
					"/" + activity.profileId + "/" + activity.surveyId + "/"
							+ generateFileName());
		} else {
			// defaultUri now names this file, which is what importSelectedAudio falls back to.
			defaultUri = outputUri(9);
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, defaultUri);
		}

		// cameraIntents collects the recording options and intents collects the picking options;
		// they are offered together or split by the dialog.
		final List<Intent> cameraIntents = new ArrayList<>();
		final List<Intent> intents = new ArrayList<>();
		
		if (captureSettings.allow3rdPartyAudioRecorders) {
			IntentHelper.addIntent(cameraIntents, internalCaptureIntent);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// the recorder goes into the list, a placeholder takes its place
			cameraIntents.add(captureIntent);
			// add dummy
			Intent fakeIntent = new Intent();
			fakeIntent.setComponent(new ComponentName(BaseApplication.getAppContext().getPackageName(),
					"com.cylara.mobiaudit.fake.intent"));
			fakeIntent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			// From here on, the record-only branch below wraps this placeholder as the chooser's
			// main intent, and the real recorder is offered among the initial intents.
			captureIntent = fakeIntent;
		}

		// By default the chooser opens the document picker.
		Intent chooser = fileIntent;

		if (captureSettings.allowRecordingAudio)
		{
			boolean dialogShown = false;
			if (captureSettings.allowPickingAudio)
			{
				// Below Android M the real recorder is still captureIntent, so it is added here
				// instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					cameraIntents.add(captureIntent);
				}
				IntentHelper.addIntent(intents, pickIntent);
				// For example, one third-party recorder, the app's recorder and one picker give
				// three options, so on Android 10 and later the dialog is shown.
				final boolean dialogNeeded = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && ((cameraIntents.size() + intents.size()) >= 3);
				if (dialogNeeded)
				{
					// The chooser's extras are filled only when the user taps an option.
					final Intent dialogChooser = Intent.createChooser(fileIntent, translate("R.string.title_getaudio_select_source"));
					final SourceTypeDialog dialog = new SourceTypeDialog();
					dialog.setShowIcons(true);
					dialog.setClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {
							switch (v.getId()) {
								// Since the dialog needs Android 10 or later, the last recording
								// intent is always the app's own recorder. It replaces the
								// document picker as the main intent, and the rest are offered
								// alongside it.
								case R.id.choose1Layout:
									Intent cameraIntent = cameraIntents.remove(cameraIntents.size() - 1);
									dialogChooser.putExtra(Intent.EXTRA_INTENT, cameraIntent);
									dialogChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
									break;
								// "Existing" keeps the document picker and adds the media pickers.
								case R.id.choose2Layout:
									dialogChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
									break;
								// Taps on other views neither start anything nor dismiss the
								// dialog.
								default:
									return;
							}
							activity.startActivityForResult(dialogChooser, SurveyActivity.AUDIO_PICKER);
							dialog.dismiss();
						}
					});
					dialog.show(activity.getSupportFragmentManager(), dialogTag);
					dialogShown = true;
				}
			}
			else {
				chooser = captureIntent;

			}
			// The dialog's listener starts the activity, so nothing more happens here.
			if (dialogShown)
				return;
			cameraIntents.addAll(intents);

			chooser = Intent.createChooser(chooser, translate("R.string.title_getaudio_select_source"));
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
		} else {
			// Recording is not allowed: only the document picker and the media pickers are
			// offered.
			List<Intent> pickIntents = new ArrayList<>();
			IntentHelper.addIntent(pickIntents, pickIntent);
			chooser = Intent.createChooser(fileIntent, translate("R.string.title_getaudio_select_source"));
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, pickIntents.toArray(new Parcelable[0]));
		}

		activity.startActivityForResult(chooser, SurveyActivity.AUDIO_PICKER);
	}

	/**
	 * Copy the audio into the survey's attachment storage and register it
	 * 
	 * @param audioPath path of the audio, relative to the internal root if isInternal
	 * @param isInternal the audio already is in internal storage
	 * @param doCopy read the audio through the content resolver
	 * @param customName name to store the attachment under
	 * @return the attachment id, or null if the file is empty
	 * @throws IOException
	 */
	String importAudio(final String audioPath, final boolean isInternal, final boolean doCopy, final String customName) throws IOException {
		final String attachmentId;
		String origPath = audioPath;

		// The internal recorder returned a path relative to the profile base path.
		if (isInternal){
			origPath = ProfileFileCleaner.getBasePath() + audioPath;
		}
		// A display name from the content provider wins over the template-based name.
		String targetFileName = customName != null ? customName : resolveFileName(origPath);
		// Names without an extension get ".mp3", for example "Interview" becomes "Interview.mp3".
		if (targetFileName.indexOf('.') < 0) {
			targetFileName = targetFileName + ".mp3";
		}
		
		attachmentId = UUID.randomUUID().toString();
		
		// An internal recording keeps the relative path it was written to. Any other source is
		// stored as "<profile>/<survey>/<id>.txt".
		String filename = audioPath;

		if (!isInternal) {
			filename = activity.profileId + "/" + activity.surveyId + "/"
					+ attachmentId + ".txt";
		}
		
		if (!isInternal) {
			FileStore.prepareFile(true, filename);
			
			// Streams the content URI into storage, then points origPath at the copy so that size
			// and metadata are read from the local file.
			if(doCopy) {
				FileCopier.copyStream(activity.getContentResolver().openInputStream(Uri.parse(origPath)),
						FileStore.getFile(true, filename));
				origPath = FileStore.getFile(true, filename).getPath();
			} else {
				FileCopier.copyFile(new File(origPath),
						FileStore.getFile(true, filename));
			}
		}
		
		// For a file copied without the content resolver, the size is taken from the source file.
		long copySize = FileUtils.getFileSize(origPath);
		
		// A missing or zero-length file is reported, and nothing is registered.
		if (copySize < 1) {
			reportFailure("Empty file.");
			return null;
		}
		
		// The metadata is built from the original name; the template or display name goes only
		// into originalName.
		String metaJsonData = buildMetadata(origPath, copySize, null);
		String metaDataPath = "/" + activity.profileId +"/"+ activity.surveyId  +"/"+attachmentId+"meta.txt";
		FileStore.writeFile(true, metaDataPath,	metaJsonData, false);
		
		// mark the survey as having an attachment
		final Survey survey = InboxStore.getInstance().getInbox(
				activity.profileId).getSurveyById(
				activity.surveyId);
		survey.setHasAttachments(true);

		// Update survey attachment store
		AttachmentStore attachmentStore = AttachmentStore.getInstance();
        HashMap<String,AttachmentImage> attachmentList = attachmentStore.getAttachments(
                activity.profileId, activity.surveyId);

		// add this one
		AttachmentImage aimg = new AttachmentImage();
		aimg.setFileSizeInBytes(copySize);
		aimg.setOriginalName(targetFileName);
		aimg.setDeleted(false);
		aimg.setInternalFile(true);
		aimg.setMataFilePath(metaDataPath);
		aimg.setFilename(filename);
		aimg.setId(attachmentId);
		aimg.setQid(questionId);
		aimg.setType("audio");
		aimg.setSynced(false);
        // Keyed by the attachment id, which loadMetadata later looks up.
        attachmentList.put(attachmentId, aimg);

		// resave imagelist
		attachmentStore.saveAttachments(activity.profileId,
				activity.surveyId, attachmentList);
		// increment counter
		survey.addToImageCount(1);

		return attachmentId;
	}


	public void onPickerResult(final int resultCode, final Intent data) {
		// copy to local folder
		if (resultCode == Activity.RESULT_OK) {
			// Only a RESULT_OK result is imported; any other result code is reported as a cancel.
			CharSequence len = data != null ? data.getCharSequenceExtra("length") : null;
			// pass the length to buildMetadata();
			duration = len != null ? len.toString(): "00:00";

			// On success the JavaScript receives the new attachment id and the type "audio".
			// Failures have already been reported inside the import.
			final String att = importSelectedAudio(data);
			if (att != null) {
				activity.evaluateJs(String.format(
						Locale.US, successFormat,
						att, "audio"));
			}
		}
		else {
			reportFailure("user cancel");
		}
	}
	
	/**
	 * Wraps createOutputFile, so request codes other than 9 yield no file.
	 */
	public static Uri outputUri(int requestCode) {
		return Uri.fromFile(createOutputFile(requestCode));
	}
    
	public void setActivity(SurveyActivity activity) {
		this.activity = activity;
	}

	public void setFileNameTemplate(String fileNameTemplate) {
		this.fileNameTemplate = fileNameTemplate;
	}

	/**
	 * Must be called before launchPicker.
	 */
	public void setCaptureSettings(CaptureAttachmentSettings captureSettings) {
		this.captureSettings = captureSettings;
	}
	
}
