/*
 * Runs the attachment flow for photos, videos and picked files: launchChooser builds one system
 * chooser of camera intents and content pickers and remembers the camera output files, and
 * SurveyActivity passes the result back to onCaptureResult. That method tells a picked URI from a
 * filled camera file, and importFile copies the bytes into the survey's storage, writes a metadata
 * file for video and audio, records the attachment in AttachmentStore and updates the survey's
 * counters. The page hears the outcome through evaluateJs with ATTACHMENT_ADDED or
 * ATTACHMENT_FAILED. setCaptureSettings has to be called before launchChooser, and
 * setAttachmentName applies to every later import.
 */
package com.cylara.mobiaudit.survey;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.InboxStore;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import fileio.FileCopier;
import util.FileStore;

/**
 * Takes or picks a photo, video or audio file for the survey, copies it into the survey's
 * attachment storage and tells the page. Also names the files that camera apps write to.
 */
public class ImageFileFactory {

	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VIDEO = 2;

	private final SurveyActivity activity;
	private final AttachmentNameRegistry attachmentNames;
	/**
	 * Optional naming template; "%ORIGINALFILENAME%" inside it is replaced by the picked file's
	 * base name, and it stays in force across imports until changed.
	 */
	private String attachmentName;
	/**
	 * Read by launchChooser without a null check, so it must be set first.
	 */
	private CaptureAttachmentSettings captureSettings;
	/**
	 * Camera output files of the latest launchChooser call, reset to null each time;
	 * onCaptureResult compares against them to tell a capture from a pick.
	 */
	private File photoFile, videoFile;

	public ImageFileFactory(SurveyActivity activity, AttachmentNameRegistry attachmentNames) {
		this.activity = activity;
		this.attachmentNames = attachmentNames;
	}

	/**
	 * A new file in the public pictures (type 1) or movies (type 2) folder for a camera app to write.
	 */
	public static File createFile(int type) {
		// The stamp has one-second resolution, so two calls for the same type within one second
		// give the same file name.
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File dir = Environment.getExternalStoragePublicDirectory(type == TYPE_VIDEO ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// Any type other than TYPE_VIDEO yields a .jpg in the pictures folder; only a path is
		// built, the camera app creates the file.
		return new File(dir, type == TYPE_VIDEO ? "VID_" + stamp + ".mp4" : "IMG_" + stamp + ".jpg");
	}

	/**
	 * Degrees from an EXIF rational triple such as "52/1,30/1,1234/100".
	 */
	public static Double parseCoordinate(String rational) {
		// Each part is divided by the next power of 60: "10/1,15/1,30/1" gives 10 + 15/60 +
		// 30/3600 = 10.258333 degrees. A part without "/" counts as a whole number; a null input
		// or a malformed number throws.
		String[] parts = rational.split(",");
		double value = 0;
		double unit = 1;
		for (String part : parts) {
			String[] fraction = part.trim().split("/");
			double number = Double.parseDouble(fraction[0]);
			if (fraction.length > 1) number /= Double.parseDouble(fraction[1]);
			value += number / unit;
			unit *= 60;
		}
		return value;
	}

	/**
	 * The metadata of a video file as JSON (date, duration, mimetype, title, size).
	 */
	public String buildMetadata(String path, long size, String customName) {
		JsonObject meta = new JsonObject();
		// The date is the moment of the import, not of the recording.
		meta.addProperty("date", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date()));
		// Without customName the title is the text after the last '/'; a path with no '/' stays
		// whole because lastIndexOf returns -1.
		meta.addProperty("title", customName != null ? customName : path.substring(path.lastIndexOf('/') + 1));
		meta.addProperty("size", size);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Any failure of the retriever still returns JSON with date, title and size; a key the
		// retriever cannot read is added as JSON null.
		try {
			retriever.setDataSource(path);
			meta.addProperty("duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			meta.addProperty("mimetype", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return meta.toString();
	}

	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

	public void setCaptureSettings(CaptureAttachmentSettings captureSettings) {
		this.captureSettings = captureSettings;
	}

	/**
	 * Settings flags are boxed, and null counts as not allowed.
	 */
	private static boolean on(Boolean b) {
		return b != null && b;
	}

	/**
	 * Offers the camera for photos and videos and the pickers for the allowed kinds in one chooser.
	 */
	void launchChooser(boolean audio, boolean video, boolean images) {
		List<Intent> captures = new ArrayList<>();
		// Cleared so a file from an earlier chooser cannot be taken for this capture.
		photoFile = videoFile = null;
		// The camera file does not exist yet; captured() later treats a missing or empty file as
		// nothing captured.
		if (images && on(captureSettings.allowTakingPhoto)) {
			photoFile = createFile(TYPE_IMAGE);
			captures.add(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile)));
		}
		if (video && on(captureSettings.allowRecordingVideo)) {
			videoFile = createFile(TYPE_VIDEO);
			captures.add(new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile)));
		}
		// MIME patterns for the pickers the settings allow.
		List<String> types = new ArrayList<>();
		if (images && on(captureSettings.allowPickingImage)) types.add("image/*");
		if (video && on(captureSettings.allowPickingVideo)) types.add("video/*");
		if (audio && on(captureSettings.allowPickingAudio)) types.add("audio/*");

		Intent main;
		if (!types.isEmpty()) {
			main = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(types.size() == 1 ? types.get(0) : "*/*");
			main.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
		} else if (!captures.isEmpty()) {
			main = captures.remove(0);
		} else {
			// Nothing permitted at all: the page is told at once and no activity starts.
			activity.evaluateJs(String.format(Locale.US, SurveyActivity.ATTACHMENT_FAILED, "not allowed"));
			return;
		}
		Intent chooser = Intent.createChooser(main, activity.getString(R.string.title_getimage_select_source));
		// The camera intents show beside the picker apps in the same chooser.
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, captures.toArray(new Parcelable[0]));
		// The result returns through SurveyActivity.onActivityResult under MEDIA_CAPTURE, which
		// calls onCaptureResult.
		activity.startActivityForResult(chooser, SurveyActivity.MEDIA_CAPTURE);
	}

	/**
	 * A picked file comes as the result's data; a capture is the output file the camera app filled.
	 */
	void onCaptureResult(int resultCode, Intent data) {
		String js;
		try {
			// A camera writing to EXTRA_OUTPUT may return no data URI, so a null uri means the
			// output files are checked instead.
			Uri uri = data != null ? data.getData() : null;
			if (resultCode != Activity.RESULT_OK) {
				js = String.format(Locale.US, SurveyActivity.ATTACHMENT_FAILED, "user cancel");
			} else if (uri == null && captured(photoFile) == null && captured(videoFile) == null) {
				js = String.format(Locale.US, SurveyActivity.ATTACHMENT_FAILED, "nothing captured");
			} else {
				File file = uri == null ? (captured(photoFile) != null ? photoFile : videoFile)
						: "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
				String mime = file == photoFile ? "image/jpeg" : file == videoFile ? "video/mp4" : null;
				String[] added = file != null ? importFile(new FileInputStream(file), file.getName(), mime) : importUri(uri);
				// A null result from the import means zero bytes were copied.
				js = added == null ? String.format(Locale.US, SurveyActivity.ATTACHMENT_FAILED, "Empty file.")
						: String.format(Locale.US, SurveyActivity.ATTACHMENT_ADDED, added[0], added[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			js = String.format(Locale.US, SurveyActivity.ATTACHMENT_FAILED, "something strange happened");
		}
		activity.evaluateJs(js);
	}

	private static File captured(File f) {
		// A missing file has length 0, so it counts as not captured just like an empty one.
		return f != null && f.length() > 0 ? f : null;
	}

	private String[] importUri(Uri uri) throws Exception {
		// The URI's last path segment is the fallback name; the provider's display name replaces
		// it when one is returned.
		String name = uri.getLastPathSegment();
		Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
			cursor.close();
		}
		// The resolver's MIME type may be null, in which case importFile guesses from the
		// extension.
		return importFile(activity.getContentResolver().openInputStream(uri), name, activity.getContentResolver().getType(uri));
	}

	/**
	 * Copies the file to "<profile>/<survey>/<uuid>.txt" and registers it; returns id and type.
	 */
	private String[] importFile(InputStream in, String originalName, String mime) throws Exception {
		// ext keeps the dot: "clip.MOV" gives ".MOV", and a name with no dot gives "".
		String ext = originalName.lastIndexOf('.') >= 0 ? originalName.substring(originalName.lastIndexOf('.')) : "";
		// The lookup drops the dot and lowercases, so ".MOV" is looked up as "mov".
		if (mime == null) mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.length() > 0 ? ext.substring(1).toLowerCase(Locale.US) : "");
		// Anything that is neither video nor audio, including an unknown MIME type, is filed as
		// image.
		String type = mime != null && mime.startsWith("video") ? "video" : mime != null && mime.startsWith("audio") ? "audio" : "image";
		// The base name without extension: "clip.MOV" gives "clip".
		String base = originalName.substring(0, originalName.length() - ext.length());
		// With template "Shelf_%ORIGINALFILENAME%" and base "clip" the base becomes "Shelf_clip";
		// a template without the token replaces the name entirely.
		if (attachmentName != null && !attachmentName.isEmpty()) base = attachmentName.replace("%ORIGINALFILENAME%", base);
		String name = MobiAuditJSStuff.getFirstFreeAttachmentName(base, activity.profileId, activity.surveyId);
		// Recorded in the registry shared with the audio helper, so both see the names already
		// handed out.
		attachmentNames.addName(name);

		String attachmentId = UUID.randomUUID().toString();
		// The stored file is named by a random UUID with ".txt" whatever the real type; the
		// readable name lives only in originalName.
		String filename = activity.profileId + "/" + activity.surveyId + "/" + attachmentId + ".txt";
		FileStore.prepareFile(true, filename);
		File target = FileStore.getFile(true, filename);
		// try-with-resources closes the caller's stream even when the copy fails.
		try (InputStream source = in) {
			FileCopier.copyStream(source, target);
		}
		long size = target.length();
		// An empty copy returns null before anything is registered, so the survey counters and
		// attachment map stay unchanged.
		if (size < 1) return null;

		AttachmentImage aimg = new AttachmentImage();
		// Images get no metadata file; video metadata comes from buildMetadata here and audio
		// metadata from AudioAttachmentHandler, both titled with the final name plus extension.
		if (!"image".equals(type)) {
			String meta = "video".equals(type) ? buildMetadata(target.getPath(), size, name + ext)
					: new AudioAttachmentHandler().buildMetadata(target.getPath(), size, name + ext);
			String metaPath = "/" + activity.profileId + "/" + activity.surveyId + "/" + attachmentId + "meta.txt";
			FileStore.writeFile(true, metaPath, meta, false);
			aimg.setMataFilePath(metaPath);
		}
		aimg.setFileSizeInBytes(size);
		aimg.setOriginalName(name + ext);
		aimg.setDeleted(false);
		aimg.setInternalFile(true);
		aimg.setFilename(filename);
		aimg.setId(attachmentId);
		aimg.setType(type);
		aimg.setSynced(false);

		// The survey is updated only after the bytes are stored, so a failed copy leaves it
		// untouched.
		Survey survey = InboxStore.getInstance().getInbox(activity.profileId).getSurveyById(activity.surveyId);
		survey.setHasAttachments(true);
		survey.addToImageCount(1);
		AttachmentStore attachmentStore = AttachmentStore.getInstance();
		// Read-modify-write of the whole map: the new entry is added and the full map saved back.
		HashMap<String, AttachmentImage> attachments = attachmentStore.getAttachments(activity.profileId, activity.surveyId);
		attachments.put(attachmentId, aimg);
		attachmentStore.saveAttachments(activity.profileId, activity.surveyId, attachments);
		// Element 0 is the id and element 1 the type, filling the two placeholders of
		// ATTACHMENT_ADDED in that order.
		return new String[]{attachmentId, type};
	}
}
