/*
 * Runs one background synchronization pass over the device's active profiles, exchanging surveys,
 * attachments, forms, datasets, file resources, geo tracking, logs and quotas with the server.
 * doInBackground calls runSync, which for each profile fetches the remote inbox, recreates surveys
 * the server lacks, prunes stale local data, downloads changed protos, pushes dataset edits,
 * reconciles resources, and then walks every remote survey to download it, post it or resolve a
 * conflict before saving the inbox. Failures go into the caller's per-profile error map instead of
 * stopping the loop. Progress reaches the UI through publishProgress.
 */
package api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Base64OutputStream;

import progress.ByteProgressListener;
import sync.SyncHelper;
import strings.DomainMatcher;
import errors.ErrorMessages;
import localization.Localizer;
import session.MspInfo;
import session.SessionResponse;
import database.CacheDatabase;
import database.DataSession;
import database.DatabaseFactory;
import database.DatabaseHandle;
import database.DatasetChangeTracker;
import util.DateFormatter;
import util.HttpRequest;
import util.FileStore;
import util.FileUtils;
import util.RequestUtil;
import storage.EncryptedStreams;
import storage.FileWriteException;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxAPIAttachment;
import com.cylara.mobiaudit.dao.OnboardingResponse;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Proto;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.OfficeSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyFileStore;
import com.cylara.mobiaudit.opportunities.IdentityService;
import com.cylara.mobiaudit.quotas.QuotaDatabaseHelper;
import com.cylara.mobiaudit.quotas.QuotaManager;
import com.cylara.mobiaudit.quotas.QuotaSyncer;
import com.cylara.mobiaudit.sql.RawDataSetColumn;
import com.cylara.mobiaudit.survey.AudioAttachmentHandler;
import com.cylara.mobiaudit.survey.ImageFileFactory;
import com.cylara.mobiaudit.sync.EmptyFileException;
import com.cylara.mobiaudit.sync.dao.CorruptedViewStateException;
import com.cylara.mobiaudit.sync.dao.EmptyViewStateException;
import com.cylara.mobiaudit.sync.dao.MHUploadAttachmentResponse;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.openid.appauth.AuthorizationException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes no input, reports ProgressMessage values and yields a Boolean; runSync only ever returns
 * true, so the outcome is read from the error map passed to the constructor.
 */
public class SyncTask extends AsyncTask<Void, ProgressMessage, Boolean> {
	/**
	 * Caller-owned map from profile id to collected sync errors; every addError call appends to
	 * it, so the caller reads it after onSyncFinished to learn what failed.
	 */
	private final HashMap<String, ArrayList<SyncError>> errorsByProfileId;

	/**
	 * When set, saved surveys whose versions match are marked complete locally instead of being
	 * posted, and version conflicts are resolved as the server copy without asking the user.
	 */
	private boolean selectedOnly;
	/**
	 * Remote survey ids checked in the download loop; when selectedOnly is set, a survey whose id
	 * is in this set is skipped.
	 */
	private HashSet<String> surveyIdFilter;

	private SyncCallback completionListener;
	private ProgressListener progressListener;
	private SyncOptions options;
	/**
	 * Partial wake lock held for the whole of runSync so the CPU keeps running while the screen is
	 * off; null when not held.
	 */
	private PowerManager.WakeLock wakeLock;

	private ProfileManager profileStore;
	private InboxStore inboxStore;

	/**
	 * Working map, keyed by server id, of the surveys the current profile will keep; it is reset
	 * to null per profile, filled by the download loop and applySyncResult, and written back to
	 * the inbox at the end.
	 */
	HashMap<String, Survey> surveysByServerId;

	/**
	 * Only stores the arguments and looks up the profile and inbox singletons; no work starts
	 * until the task is executed.
	 */
	public SyncTask(boolean selectedOnly, HashSet<String> surveyIdFilter, HashMap<String, ArrayList<SyncError>> errorsMap) {
		this.selectedOnly = selectedOnly;
		this.surveyIdFilter = surveyIdFilter;
		errorsByProfileId = errorsMap;
		profileStore = ProfileManager.getInstance();
		inboxStore = InboxStore.getInstance();
	}

	public void setCompletionListener(SyncCallback completionListener) {
		this.completionListener = completionListener;
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public void setOptions(SyncOptions options) {
		this.options = options;
	}

	@Override
	protected void onProgressUpdate(ProgressMessage... values) {
		ProgressMessage message = values[0];
		if (progressListener != null) {
			progressListener.onMessage(message);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return runSync();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (completionListener != null) {
			completionListener.onSyncFinished();
		}
	}

	/**
	 * Thin adapter that gathers the attachment's question id, file name, original name, MIME type
	 * and silent-recording flag and sends them with the survey's server id.
	 */
	private MHUploadAttachmentResponse uploadAttachment(Profile profile, Survey localSurvey, AttachmentImage attachmentImage) throws IOException, UploadException {
		String oName = attachmentImage.getOriginalName();
		String mime = attachmentImage.getAttachmentMimeType();
		boolean silentAudioRecording = attachmentImage.isSilentAudioRecording();
		return MobiAuditApi.uploadAttachment(profile, localSurvey.getServerID(), attachmentImage.getQid(), attachmentImage.isInternalFile(), attachmentImage.getFilename(), oName,
				mime, silentAudioRecording);
	}

	/**
	 * Uploads one unsynced attachment and updates the stored attachment list. A missing or empty
	 * file is recorded as a profile error and the sync continues, while a failed upload or an
	 * unusable response throws and ends this survey's post.
	 */
	private void syncAttachment(AttachmentImage aImage, Survey localSurvey, Survey surveyOnServer, Profile profile, HashMap<String, AttachmentImage> attachmentsMap,
			AttachmentStore attachmentStore) throws Exception {

		MHUploadAttachmentResponse attachmentPostResult = null;
		Exception exception = null;
		try {
			attachmentPostResult = uploadAttachment(profile, localSurvey, aImage);
		} catch (FileNotFoundException | EmptyFileException e) {
			exception = e;
		} catch (UploadException e) {
			throw new Exception("ERROR_MEDIA_HUB_RESPONSE_INVALID", e);
		}
		if (attachmentPostResult != null) {
			if (attachmentPostResult.getError() != null) {
				// An error without a source becomes an empty code, which matches neither rejection
				// code and so falls into the no-connection path below.
				String errorCode = attachmentPostResult.getError().getSource() != null ? attachmentPostResult.getError().getSource() : "";
				if ("ok".equals(attachmentPostResult.getStatus())) {
					ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "ERROR ATT",
							"Attachment upload failed. Media hub has rejected the attachment: " + errorCode);
				} else {
					// Only these two codes reject the attachment: rejectAttachment records the
					// error and throws, so nothing below runs for them.
					boolean skipped = "file_type_not_supported".equals(errorCode) || "file_contains_a_virus".equals(errorCode);
					if (skipped) {
						rejectAttachment(profile, localSurvey, errorCode);
					} else {
						// Clearing the result turns any other error reply into the no-connection
						// failure thrown just below.
						attachmentPostResult = null;
					}
				}
			}
		}

		// No result and no captured file problem means the upload itself failed, so the whole
		// survey post is aborted.
		if (attachmentPostResult == null && exception == null) {
			throw new Exception("ERROR_NO_CONNECTION", HttpRequest.DEFAULT_CAUSE);
		} else if (exception != null) {
			// Missing or empty file: skipping upload.
			addError(profile, profile.getProfileStringSyncError());
			addError(profile, String.format(s("R.string.message_sync_attach_error"), localSurvey.getEscapedName(), localSurvey.getEscapedLocation()), exception);
			ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "ERROR ATT", "Attachment upload failed with: " + ErrorMessages.forException(exception));
		} else {
			String imageId = attachmentPostResult.getAttachmentID();
			// On success the map is rekeyed from the local id to the id returned by the server, so
			// later syncs and deletions use the server id.
			attachmentsMap.remove(aImage.getId());
			aImage.setId(imageId);
			attachmentsMap.put(imageId, aImage);
		}
		// Reached on success and on a missing or empty file, so both cases count as handled and
		// are saved as synced.
		aImage.setSynced(true);
		surveyOnServer.setImageCount(surveyOnServer.getImageCount() + 1);
		attachmentStore.saveAttachments(profile, localSurvey, attachmentsMap);
	}

	/**
	 * Posts the local survey, then carries its custom properties and work over to the server copy.
	 * If postSurvey reports the instance still active, fresh data is downloaded and the server
	 * copy replaces the map entry; otherwise local files are deleted and the entry is removed.
	 */
	private void applySyncResult(Profile profile, Survey localSurvey, Survey surveyOnServer, boolean convertToTemp, boolean closeForce) throws Exception {
		boolean stillActive = postSurvey(profile, localSurvey, surveyOnServer, convertToTemp, closeForce);
		surveyOnServer.setCustomProperties(localSurvey.getCustomProperties());
		surveyOnServer.setInstanceCustomProperties(localSurvey.getInstanceCustomProperties());
		surveyOnServer.setWork(localSurvey.getWork());

		if (stillActive) {
			downloadSurveyData(profile, surveyOnServer);
			surveysByServerId.put(surveyOnServer.getServerID(), surveyOnServer);
		} else {
			localSurvey.deleteSurveyFiles();
			surveysByServerId.remove(localSurvey.getServerID());
		}
	}

	/**
	 * Builds the survey part of the form body appended after the credentials prefix in postSurvey,
	 * which is why every field starts with an ampersand. Generation 3 surveys send their
	 * compressed view state; older ones send geo strings, the parsed XML answers and skips. An
	 * empty generation 3 view state throws EmptyViewStateException, which callers treat as nothing
	 * to send.
	 */
	private String buildPostData(Profile profile, Survey survey, boolean convertToTemp) throws Exception {
		String postData = "&INSTANCE=" + survey.getServerID();
		postData += "&PROTO=" + survey.getProtoId();
		postData += "&HEAD_DATE=" + survey.getHeadDate();
		postData += "&HEAD_TIME=" + survey.getHeadTime();
		if (convertToTemp) {
			// Set only when the local copy is chosen in a conflict (convertToTemp), telling the
			// server to take the client data.
			postData += "&useClient=1";
		}
		if (survey.getHeadTimeOut() != null) {
			postData += "&HEAD_TIMEOUT=" + survey.getHeadTimeOut();
		}

		if ("3".equals(survey.getGenerationVersion())) {
			String viewState = SurveyFileStore.loadViewState(profile.getId(), survey.getId(), profile.isEncrytedFileFormatV2());
			if (viewState == null || "".equals(viewState)) {
				throw new EmptyViewStateException();
			}
			// compressAndEncode uses URL-safe Base64, so the value can go into the form body
			// without further escaping.
			postData += "&vscompressed=true&ViewState=" + compressAndEncode(viewState);
		} else {
			ArrayList<GeoLocation> geoLocations = inboxStore.loadGeoLocations(profile.getId(), survey.getId());
			postData += "&GEOINFO=";
			for (GeoLocation geoLocation : geoLocations) {
				postData += geoLocation.getGeoString();
			}
			// getParsedXML is appended with no parameter name, so it must already supply its own
			// ampersand-prefixed fields.
			postData += survey.getParsedXML();
			postData += "&SKIPS=" + survey.getSkipped();
		}

		String shopperNote = survey.getLocalShopperNote();
		if (shopperNote != null && !shopperNote.equals("")) {
			postData += "&NONSURVEYpostNote=" + RequestUtil.encode(shopperNote);
		}

		// Times are stored in milliseconds and truncated to whole seconds. Example: active 90,500
		// ms gives 90 s, total 120,000 ms gives 120 s, so idle is 30 s.
		Long inSurveyDuration = survey.getActiveTime() / 1000; // miliseconds to seconds
		Long inSurveyTotal = survey.getTotalTime() / 1000; // miliseconds to seconds
		Long inSurveyIdle = inSurveyTotal - inSurveyDuration;

		// Idle is clamped at zero in case the active time recorded exceeds the total.
		if (inSurveyIdle < 0) {
			inSurveyIdle = 0L;
		}

		// The duration parameter carries the total time, not the active time, and the idle
		// parameter carries the difference computed above.
		postData += "&IN_SURVEY_DURATION=" + inSurveyTotal;
		postData += "&IN_SURVEY_IDLE=" + inSurveyIdle;
		postData += "&TRACK_VERSION=2";

		return postData;
	}

	/**
	 * Registers the device's push registration id with the server for this profile, at most once
	 * per distinct id, and only when push is enabled, the app is active, the profile is active and
	 * the inbox notification preference is on (default true).
	 */
	private void registerForNotifications(Profile profile) {
		if (!MobiAuditApplication.pushNotificationsEnabled) {
			return;
		}

		if (!BaseApplication.isActive || !profile.getActive()) {
			return;
		}

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
		try {
			if (sharedPref.getBoolean("pref_inbox_notifications", true)) {
				String registrationId = MobiAudit.getRegistrationId(BaseApplication.getAppContext());
				if (registrationId == null || "".equals(registrationId)) {
					return;
				}
				// The id already saved on the profile means this registration was done before, so
				// no request is sent.
				if (registrationId.equals(profile.getGCMRegistrationId())) {
					return;
				}

				publishProgress(new ProgressMessage().setTitle(s("R.string.sync_subscribing_for_notifications")).setMessage(""));
				MobiAuditApi.registerNotification(profile, registrationId);
				profile.setGCMRegistrationId(registrationId);
				ProfileManager.getInstance().saveProfiles();
			}
		} catch (Exception e) {
			// Authorization failures are written to the activity log; every failure is otherwise
			// swallowed so notification setup never stops the sync.
			if (isAuthException(e)) {
				logSyncException(profile, e);
			}
			e.printStackTrace();
		}
	}

	/**
	 * The null reset lets acquireWakeLock create a new lock on the next run; a lock that is no
	 * longer held is left untouched.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Removes a deleted resource's local data. Only resources with the special node type GUID are
	 * kept in the DataSession database; all others go to deleteResourceData and the CacheDatabase.
	 * Errors are printed and swallowed so one resource cannot stop the cleanup.
	 */
	private void deleteDatasetResource(Resource resource, Profile profile) {
		if (!"AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(resource.getNodeTypeGUID())) {
			deleteResourceData(resource, profile);
			return;
		}
		// Dataset
		DataSession dataSession = null;
		SQLiteDatabase db = null;
		try {
			dataSession = new DataSession(BaseApplication.getAppContext(), profile.getId());
			db = dataSession.openDatabase();
			if (DataSession.hasResource(db, resource.getGuid())) {
				DataSession.deleteResource(db, resource.getGuid());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The database is closed before its session, mirroring the order in which they were
			// opened.
			if (db != null) {
				db.close();
			}
			if (dataSession != null) {
				dataSession.close();
			}
		}
	}

	/**
	 * Drops a resource's table from the per-profile CacheDatabase, swallowing any error and always
	 * closing the database and its helper.
	 */
	private void deleteResourceData(Resource resource, Profile profile) {
		SQLiteDatabase db = null;
		CacheDatabase cacheCleaner = null;
		try {
			cacheCleaner = new CacheDatabase(BaseApplication.getAppContext(), profile.getId());
			db = cacheCleaner.openDatabase();
			CacheDatabase.deleteResource(db, resource.getGuid());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
			if (cacheCleaner != null) {
				cacheCleaner.close();
			}
		}
	}

	/**
	 * Saves the profile's inbox; a write failure is recorded as two profile errors (a header line
	 * and the detail) instead of being thrown, so the sync continues.
	 */
	private void persistInbox(Profile profile) {
		try {
			InboxStore.getInstance().saveInbox(profile.getId());
		} catch (FileWriteException e) {
			addError(profile, profile.getProfileStringSyncError());
			addError(profile, s("error_writing_file"), e);
		}
	}

	/**
	 * Returns true only when a current activity exists and showing the inaccurate-time alert did
	 * not throw.
	 */
	private boolean showClockAlert() {
		if (AppSession.getInstance().getActivity() != null) {
			try {
				AppSession.getInstance().getActivity().showTimeInaccurateAlert();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Mirrors the server's attachment list for a survey onto the device. It builds attachment
	 * records from the server listing, deletes stored attachments the server no longer has, and
	 * then fetches new ones: a resized image thumbnail, an audio file with its metadata, or just a
	 * streaming URL for video. The survey's hasAttachments flag is true only when at least one
	 * attachment has a supported type.
	 */
	private void downloadAttachments(Profile profile, Survey survey) {
		List<InboxAPIAttachment> attachmentPOJOs = MobiAuditApi.getInboxAttachments(profile, survey.getServerID());
		HashMap<String, AttachmentImage> attachmentMap = new HashMap<>();

		boolean attachmentFound = false;
		for (InboxAPIAttachment pojo : attachmentPOJOs) {
			AttachmentImage attachment = new AttachmentImage();
			String attachmentId = pojo.getAttachmentID();
			// Every attachment's local file name uses the .txt extension under profileId/surveyId,
			// whatever its real type.
			String attachmentFileName = profile.getId() + "/" + survey.getId() + "/" + attachmentId + ".txt";

			String extension = pojo.getFileExtension();
			attachment.setId(attachmentId);
			attachment.setPassword(pojo.getPassword());
			// Generation 3 surveys link attachments by the full internal question id; older
			// generations use the proto question id; null becomes an empty string.
			if ("3".equals(survey.getGenerationVersion())) {
				attachment.setQid(pojo.getInternalIDFull());
			} else {
				attachment.setQid(pojo.getProtoQuestionID());
			}
			if (attachment.getQid() == null) {
				attachment.setQid("");
			}
			attachment.setAttachmentPosition(pojo.getAttachmentPosition());

			// Type is chosen from the content type first (any video/ MIME type is video), then
			// from the lower-cased extension; an unknown extension becomes "nosupported" and a
			// missing extension defaults to image.
			if (extension != null) {
				extension = extension.toLowerCase(Locale.US).trim();
				if (extension.length() > 1) {
					attachment.setOriginalName(profile.getId() + "/" + survey.getId() + "/" + attachmentId + "." + extension);
				}
				Date datetime = DateFormatter.parseDate(pojo.getDateAttached());
				if (datetime != null) {
					attachment.setTimeCreated(datetime.getTime());
				}
				attachment.setFileSizeInBytes(pojo.getFileSizeInBytes());
				attachment.setOriginalName(pojo.getFilePath());
				attachment.setSurveyImageWidth(pojo.getSurveyImageWidth());
				attachment.setSurveyImageHeight(pojo.getSurveyImageHeight());
				if (pojo.getContentType() != null && pojo.getContentType().startsWith("video/")) {
					attachment.setType("video");
				} else if ("png".equals(extension) || "jpg".equals(extension) || "gif".equals(extension) || "bmp".equals(
						extension) || "pgpeg".equals(extension) || "tiff".equals(extension) || "jpeg".equals(extension) || "tif".equals(extension)) {
					attachment.setType("image");
				} else if ("3gp".equals(extension) || "3gpp".equals(extension) || "amr".equals(extension) || "mp3".equals(extension) || "mpeg".equals(
						extension) || "wav".equals(extension) || "x-ms-wma".equals(extension) || "aac".equals(extension) || "x-wav".equals(
						extension) || "mp4".equals(extension)) {
					attachment.setType("audio");
				} else {
					attachment.setType("nosupported");
				}
			} else {
				attachment.setType("image");
			}
			attachment.setSynced(true);
			attachment.setDeleted(false);
			attachment.setFilename(attachmentFileName);
			attachmentMap.put(attachmentId, attachment);
			if (!"nosupported".equals(attachment.getType())) {
				attachmentFound = true;
			}
		}
		survey.setHasAttachments(attachmentFound);

		// Check against local attachments
		AttachmentStore attachmentStore = AttachmentStore.getInstance();
		HashMap<String, AttachmentImage> atachmentStored = attachmentStore.loadAttachments(profile, survey);

		// Remove attachments
		Set<String> remove = new HashSet<>();
		// Keys present locally but absent from the server listing are deleted, and the store is
		// saved after each removal.
		remove.addAll(atachmentStored.keySet());
		remove.removeAll(attachmentMap.keySet());

		for (String key : remove.toArray(new String[0])) {
			attachmentStore.deleteAttachment(atachmentStored.get(key));
			atachmentStored.remove(key);
			attachmentStore.saveAttachments(profile, survey, atachmentStored);
		}

		// Add attachments
		Set<String> add = new HashSet<>();
		// Only attachments not yet stored are downloaded; ones already on the device are kept as
		// they are.
		add.addAll(attachmentMap.keySet());
		add.removeAll(atachmentStored.keySet());
		for (String key : add) {
			try {
				AttachmentImage attachment = attachmentMap.get(key);
				if ("image".equals(attachment.getType())) {
					// The thumbnail size is the longer screen side clamped to 400..2000. Example:
					// a 1080x2340 screen requests 2000; a 320x240 screen requests 400.
					int requestSize = Math.max(BaseApplication.screenWidth, BaseApplication.screenHeight);
					if (requestSize < 400) {
						// forcing smallest thumb to be 400
						requestSize = 400;
					}
					if (requestSize > 2000) {
						requestSize = 2000;
					}

					HttpRequest thumbRequest = MobiAuditApi.getImageRequest(profile, attachment.getId(), attachment.getPassword(), requestSize);
					boolean success = thumbRequest.downloadTo(true, attachment.getFilename());
					// A continue here also skips saving the record below, so the attachment stays
					// absent locally and is tried again on the next sync.
					if (!success) {
						continue;
					}
					String filePath = FileStore.getFile(true, attachment.getFilename()).getPath();

					// Compressing image
					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
					bitmapOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filePath, bitmapOptions);
					// Decoding bounds only reads the header; a width below 1 means the download is
					// not a decodable image.
					if (bitmapOptions.outWidth < 1) {
						// Not a valid image
						continue;
					}

					// The sample size comes from the screen size, so the decoded bitmap is
					// downscaled before being recompressed as JPEG at quality 85 into the
					// thumbnail file.
					bitmapOptions.inSampleSize = AttachmentStore.calculateSampleSize(bitmapOptions, BaseApplication.screenWidth,
							BaseApplication.screenHeight);

					bitmapOptions.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeFile(filePath, bitmapOptions);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);

					String tumbFileRelPath = "/" + profile.getId() + "/" + survey.getId() + "/" + attachment.getId() + "thumb.txt";
					File tumbFile = FileStore.getFile(true, tumbFileRelPath);
					FileOutputStream fos = new FileOutputStream(tumbFile);
					try {
						bos.writeTo(fos);
						bos.flush();
						bos.close();
						fos.flush();
					} finally {
						fos.close();
					}
					attachment.setInternalFile(true);
					attachment.setThumbnailFilePath(tumbFileRelPath);
					attachment.setSynced(true);

				} else if ("audio".equals(attachment.getType())) {
					HttpRequest fileRequest = MobiAuditApi.getAudioRequest(profile, attachment.getId(), attachment.getPassword());
					// The metadata file is built and written whether or not the download
					// succeeded; only the synced flag and the saved record depend on success.
					boolean success = fileRequest.downloadTo(true, attachment.getFilename());

					String extension;
					String filePath = FileStore.getFile(true, attachment.getFilename()).getPath();
					long fileSizeInBytes = FileUtils.getFileSize(filePath);
					if ("video".equals(attachment.getType())) {
						extension = new ImageFileFactory(null, null).buildMetadata(filePath, fileSizeInBytes, null);
					} else {
						extension = new AudioAttachmentHandler().buildMetadata(filePath, fileSizeInBytes, null);
					}

					String metaFileRelPath = "/" + profile.getId() + "/" + survey.getId() + "/" + attachment.getId() + "meta.txt";
					FileStore.writeFile(true, metaFileRelPath, extension, false);
					attachment.setInternalFile(true);
					attachment.setMataFilePath(metaFileRelPath);

					if (!success) {
						continue;
					}
					attachment.setSynced(true);
				} else if ("video".equals(attachment.getType())) {
					// Video is not downloaded; the attachment keeps an online URL and a size of
					// zero.
					String url = MobiAuditApi.getAttachmentUrl(profile, attachment.getId(), attachment.getPassword());
					attachment.setOnlineURL(url);
					attachment.setSynced(true);
					attachment.setFileSizeInBytes(0L);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached after a successful branch or after an exception was swallowed; the store is
			// saved after each added attachment.
			atachmentStored.put(key, attachmentMap.get(key));
			attachmentStore.saveAttachments(profile, survey, atachmentStored);
		}
	}

	/**
	 * Uploads the profile's sync log, as opposed to its general log file.
	 */
	private void uploadSyncLog(Profile profile, String profileId) {
		uploadLogFile(profile, profileId, true);
	}

	/**
	 * Sends the chosen log to the server and clears it only when a response came back, so a failed
	 * upload leaves the log in place for the next attempt. A null log means nothing to send.
	 */
	private void uploadLogFile(Profile profile, String profileId, boolean isSyncLog) {
		try {
			String log = null;
			if (isSyncLog) {
				log = ActivityLog.readSyncLog(profileId);
			} else {
				log = ActivityLog.readLogFile(profileId);
			}
			if (log == null) {
				return;
			}

			publishProgress(new ProgressMessage().setTitle(s("message_sync_uploading_sync_log")).setMessage(""));
			String response = MobiAuditApi.sendBlackBox(profile, log);
			if (response != null) {
				if (isSyncLog) {
					ActivityLog.clearSyncLog(profileId);
				} else {
					ActivityLog.clearLogFile(profileId);
				}
			}
		} catch (Exception e) {
			// Only authorization failures reach the activity log; other failures are printed and
			// ignored so log upload never stops the sync.
			if (isAuthException(e)) {
				logSyncException(profile, e);
			}
			e.printStackTrace();
		}
	}

	/**
	 * Downloads a dataset resource and rebuilds its local table. Resources without the special
	 * node type GUID go to syncDataSetToDatabase. Otherwise the server's schema and rows are
	 * written into DataSession in one transaction, and the manifest's three modification times are
	 * stored on the resource and, when given, on the matching local resource. Returns true or
	 * throws.
	 */
	private boolean syncDataSet(Resource resource, Profile profile, Resource localResource) throws Exception {
		if (!"AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(resource.getNodeTypeGUID())) {
			return syncDataSetToDatabase(resource, profile);
		}
		// Dataset
		DataSession dataSession = null;
		SQLiteDatabase db = null;
		try {
			HttpRequest req = new HttpRequest();
			String url = String.format(Locale.US, "%s/mobiaudit/getDataSet.asp?compressed=true&utfnobom=true", profile.getUrl());

			// Profiles not using OAuth identify themselves with the IdentityAlias query parameter;
			// OAuth profiles rely on HttpAuth.authorize.
			if (!profile.isOAuth()) {
				String identityAlias = IdentityService.getInstance().getIdentityAlias(profile);
				url = String.format(Locale.US, "%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true", profile.getUrl(), identityAlias);
			}

			// The dataset name is JSON-escaped, then the whole JSON request is URL-encoded as the
			// value of the post form field.
			String post = String.format(Locale.US,
					"{\"action\":\"exec\",\"dataset\":{\"datasetname\":\"%s\",\"schemacompression\":{\"blankrowsetremoveschemadata\":false},\"dataformat\":\"array\"}}",
					RequestUtil.escapeJson(resource.getOriginalFilename()));
			try {
				post = "post=" + URLEncoder.encode(post, "ISO-8859-1");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			req.setUrl(url);
			req.setBody(post);
			req.setCookieStore(profile.getCookieStore());
			HttpAuth.authorize(req, profile);

			String xml = req.execute();
			if (xml == null) {
				throw new Exception("ERROR_NO_CONNECTION", HttpRequest.DEFAULT_CAUSE);
			}

			// The reply is parsed as JSON despite the variable name; a missing dataset, schema,
			// manifest or column key throws JSONException and aborts the resource.
			JSONObject datasetJSON = new JSONObject(xml).getJSONObject("dataset");

			JSONArray columnsJSON = datasetJSON.getJSONObject("schema").getJSONArray("columns");
			JSONObject manifest = datasetJSON.getJSONObject("schema").getJSONObject("manifest");
			String lastDateTimeRawDataSetSecurityIsModified = manifest.getString("LastDateTimeRawDataSetSecurityIsModified");
			String lastDateTimeRawDataSetDataIsModified = manifest.getString("LastDateTimeRawDataSetDataIsModified");
			String lastDateTimeSchemaIsModified = manifest.getString("LastDateTimeSchemaIsModified");

			ArrayList<RawDataSetColumn> columns = new ArrayList<>();
			for (int i = 0; i < columnsJSON.length(); i++) {
				JSONObject columnJSON = columnsJSON.getJSONObject(i);
				columns.add(new RawDataSetColumn(columnJSON.getInt("ColumnID"), columnJSON.getString("name"), columnJSON.getString("datatype")));
				// A column whose filtering type id is 3 marks the whole resource as filtered,
				// which syncResources uses to force a re-download when new locations appear.
				if (columnJSON.getInt("RawDataSetFilteringTypeID") == 3) {
					resource.setHasFiltering(true);
				}
			}

			dataSession = new DataSession(BaseApplication.getAppContext(), profile.getId());
			db = dataSession.openDatabase();
			// Dropping the old table, creating the new one and inserting every row share one
			// transaction, so an error leaves the previous table in place.
			db.beginTransaction();
			if (DataSession.hasResource(db, resource.getGuid())) {
				DataSession.deleteResource(db, resource.getGuid());
			}
			DataSession.createTableWithColumns(db, resource.getGuid(), columns);

			JSONArray dataJSON = datasetJSON.getJSONArray("data");
			int rowCount = dataJSON.length();
			for (int i = 0; i < rowCount; i++) {
				JSONArray values = dataJSON.getJSONArray(i);
				DataSession.insertRow(db, resource.getGuid(), columns, values);
			}
			db.setTransactionSuccessful();
			db.endTransaction();

			resource.setLastDateTimeRawDataSetDataIsModified(DateFormatter.parseDate(lastDateTimeRawDataSetDataIsModified));
			resource.setLastDateTimeRawDataSetSecurityIsModified(DateFormatter.parseDate(lastDateTimeRawDataSetSecurityIsModified));
			resource.setLastDateTimeSchemaIsModified(DateFormatter.parseDate(lastDateTimeSchemaIsModified));

			// localResource is the server-side resource passed by syncDataSetChanges, so its
			// stored modification times match what was just downloaded.
			if (localResource != null) {
				localResource.setLastDateTimeRawDataSetDataIsModified(DateFormatter.parseDate(lastDateTimeRawDataSetDataIsModified));
				localResource.setLastDateTimeRawDataSetSecurityIsModified(DateFormatter.parseDate(lastDateTimeRawDataSetSecurityIsModified));
				localResource.setLastDateTimeSchemaIsModified(DateFormatter.parseDate(lastDateTimeSchemaIsModified));

			}
			resource.setColumns(columns);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (db != null) {
				db.close();
			}
			if (dataSession != null) {
				dataSession.close();
			}
		}
		return true;
	}

	/**
	 * Replaces a resource's table in the per-profile CacheDatabase with the server's data. Only
	 * column names are kept, not types, and the rows are inserted inside a transaction. Returns
	 * true or throws.
	 */
	private boolean syncDataSetToDatabase(Resource resource, Profile profile) throws Exception {
		CacheDatabase cacheCleaner = null;
		SQLiteDatabase db = null;
		try {
			cacheCleaner = new CacheDatabase(BaseApplication.getAppContext(), profile.getId());
			db = cacheCleaner.openDatabase();
			HttpRequest req = new HttpRequest();
			String url = String.format(Locale.US, "%s/mobiaudit/getDataSet.asp?compressed=true&utfnobom=true", profile.getUrl());
			if (!profile.isOAuth()) {
				String identityAlias = IdentityService.getInstance().getIdentityAlias(profile);
				url = String.format(Locale.US, "%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true", profile.getUrl(), identityAlias);
			}

			String post = String.format(Locale.US,
					"{\"action\":\"exec\",\"dataset\":{\"datasetname\":\"%s\",\"schemacompression\":{\"blankrowsetremoveschemadata\":false},\"dataformat\":\"array\"}}",
					RequestUtil.escapeJson(resource.getOriginalFilename()));
			try {
				post = "post=" + URLEncoder.encode(post, "ISO-8859-1");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			req.setUrl(url);
			req.setBody(post);
			req.setCookieStore(profile.getCookieStore());
			HttpAuth.authorize(req, profile);

			String xml = req.execute();
			if (xml == null) {
				throw new Exception("ERROR_NO_CONNECTION", HttpRequest.DEFAULT_CAUSE);
			}
			// The old table is removed before the reply is parsed, outside the row transaction.
			if (CacheDatabase.hasResource(db, resource.getGuid())) {
				CacheDatabase.deleteResource(db, resource.getGuid());
			}
			JSONObject datasetJSON = new JSONObject(xml).getJSONObject("dataset");
			JSONArray columnsJSON = datasetJSON.getJSONObject("schema").getJSONArray("columns");

			ArrayList<String> columns = new ArrayList<>();
			for (int i = 0; i < columnsJSON.length(); i++) {
				JSONObject columnJSON = columnsJSON.getJSONObject(i);
				columns.add(columnJSON.getString("name"));
			}
			CacheDatabase.createTable(db, resource.getGuid(), columns);

			// Row inserts are batched in one transaction; a failure before
			// setTransactionSuccessful rolls back the inserts.
			db.beginTransaction();

			JSONArray dataJSON = datasetJSON.getJSONArray("data");
			int rowCount = dataJSON.length();

			for (int i = 0; i < rowCount; i++) {
				JSONArray values = dataJSON.getJSONArray(i);
				CacheDatabase.insertRow(db, resource.getGuid(), values);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (db != null) {
				db.close();
			}
			if (cacheCleaner != null) {
				cacheCleaner.close();
			}
		}
		return true;
	}

	/**
	 * Pushes local edits of special-GUID dataset resources to the server. For each such resource
	 * present in the device database with a non-null changeset, the changes and schema metadata
	 * are uploaded, the change tracker is committed, the dataset is downloaded fresh and the inbox
	 * is saved. A failed existence check or changeset read is logged and rethrown.
	 */
	private void syncDataSetChanges(Profile profile, Inbox inbox, Inbox remoteInbox) throws Exception {
		DataSession dataSession = new DataSession(BaseApplication.getAppContext(), profile.getId());

		DatasetChangeTracker changeTracker = new DatasetChangeTracker(dataSession);

		ArrayList<Resource> localResources = inbox.getResources();
		for (Resource resource : localResources) {
			if (!"dataset".equals(resource.getContentType())) {
				continue;
			}
			if (!"AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(resource.getNodeTypeGUID())) {
				continue;
			}

			try {
				// The database is opened only for the existence check and closed right after.
				SQLiteDatabase db = dataSession.getDatabase();
				boolean hasResource = DataSession.hasResource(db, resource.getGuid());
				db.close();
				if (!hasResource) {
					ActivityLog.log(profile.getId(), "", "ERROR DBR", "DB Resource missing on the device.");
					continue;
				}
			} catch (Exception e) {
				ActivityLog.log(profile.getId(), "", "ERROR DBR", "Error checking DB Resource existence: " + ErrorMessages.forException(e));
				e.printStackTrace();
				throw e;
			}

			String changeset = "";
			try {
				changeset = changeTracker.getDataChanges(resource);
			} catch (Exception e) {
				ActivityLog.log(profile.getId(), "", "ERROR DBR", "Error getting dataset changes:  " + ErrorMessages.forException(e));
				e.printStackTrace();
				throw e;
			}

			// A null changeset means no pending edits, so nothing is sent for this resource.
			if (changeset == null) {
				continue;
			}

			Resource serverSideResource = null;
			ArrayList<Resource> resourcesServerSide = remoteInbox.getResources();
			for (Resource serverSideR : resourcesServerSide) {
				if (resource.getGuid().equals(serverSideR.getGuid())) {
					serverSideResource = serverSideR;
					break;
				}
			}
			// Without a matching server resource the changes are logged and commit is skipped.
			if (serverSideResource == null) {
				ActivityLog.log(profile.getId(), "", "ERROR DBR", "DB Resource missing on the server. Data not sent: " + changeset);
			} else {
				String schemaChanges = changeTracker.getMetadataChanges(resource);
				String identityAlias = profile.isOAuth() ? null : IdentityService.getInstance().getIdentityAlias(profile);
				// OAuth profiles pass a null identity alias; a false status aborts the profile's
				// sync.
				boolean statusOk = MobiAuditApi.uploadDatasetChanges(profile, identityAlias, resource.getGuid(), 2, schemaChanges, changeset);
				if (!statusOk) {
					throw new Exception("ERROR_ERROR_DETASET_SYNC", HttpRequest.DEFAULT_CAUSE);
				}
				// The tracker is committed only after the server accepted the upload, then the
				// table is re-downloaded so local data matches the server.
				changeTracker.commit(resource);
				syncDataSet(resource, profile, serverSideResource);
				persistInbox(profile);
			}
		}
	}

	/**
	 * Retries deletion on the server of surveys the user discarded; only ids whose delete request
	 * succeeded are removed from the profile, so failures are tried again on the next sync.
	 */
	private void removeDiscardedSurveys(Profile profile) {
		if (profile.getDiscardedSurvey() == null) {
			return;
		}

		// The set is copied into an array first because discardedRemove changes it during the
		// loop.
		for (Object sid : profile.getDiscardedSurvey().toArray()) {
			if (MobiAuditApi.deleteSurvey(profile, (String) sid)) {
				profile.discardedRemove((String) sid);
			}
		}
	}

	/**
	 * Sends one history event per recorded discard, formatted as yyyy-MM-dd HH:mm:ss in UTC, and
	 * removes each timestamp the server accepted.
	 */
	private void sendDiscards(Survey survey) {
		ArrayList<Date> discards = survey.getDiscards();
		if (discards.size() < 1) {
			return;
		}

		Profile profile = survey.getProfile();
		for (Date timestamp : discards) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String date = sdf.format(timestamp);

			String result = MobiAuditApi.addHistoryEvent(profile, survey.getServerID(), "MOBIAUDIT.DISCARD", "", date, "0");
			if (result != null) {
				survey.removeDiscard(timestamp);
			}
		}
	}

	/**
	 * Sends all queued location fixes from the tracking table in one upload. Each fix becomes a
	 * line time;type;lat;lon;accuracy;surveyId, with lines joined by newlines. Rows are deleted as
	 * they are read, inside a transaction that is committed only after a successful upload, so a
	 * failed send rolls the deletions back and the fixes are sent next time.
	 */
	private void sendGeoTracking(Profile profile) {
		DatabaseHandle dbh = DatabaseFactory.createHandle(BaseApplication.getAppContext(), profile);

		if (dbh == null) {
			return;
		}
		SQLiteDatabase db = dbh.getDatabase();

		Inbox inbox = InboxStore.getInstance().getInbox(profile.getId());
		HashMap<String, Survey> surveysMap = inbox.getSurveysById();

		db.beginTransaction();
		Cursor c = null;
		try {
			c = db.rawQuery("select t.rowid, t.* from tracking t", null);
			int vesion2Records = 0;
			StringBuilder geoTracking = new StringBuilder();
			while (c.moveToNext()) {

				double latD = c.getDouble(c.getColumnIndex("lat"));
				double lonD = c.getDouble(c.getColumnIndex("lon"));
				// Out-of-range coordinates are logged and skipped; their rows are not deleted.
				if (latD > 90 || latD < -90 || lonD > 180 || lonD < -180) {
					ActivityLog.log(profile.getId(), "0", "GEO ERROR", "Out of range! " + latD + "," + lonD);
					continue;
				}

				// The separator goes before every record except the first, so there is no trailing
				// newline.
				if (vesion2Records > 0) {
					geoTracking.append("\n");
				}
				vesion2Records++;
				String surveyId = c.getString(c.getColumnIndex("surveyid"));
				// Ids starting with "t" are local temporary ids and are translated to the survey's
				// server id; an unknown one becomes null.
				if (surveyId != null && surveyId.startsWith("t")) {
					Survey s = surveysMap.get(surveyId);
					if (s != null) {
						surveyId = s.getServerID();
					} else {
						surveyId = null;
					}
				}

				geoTracking.append(c.getString(c.getColumnIndex("time"))).append(";");
				String type = c.getString(c.getColumnIndex("type"));
				// Type "O" is blanked when the fix has no survey id.
				if (surveyId == null && "O".equals(type)) {
					type = "";
				}
				geoTracking.append(type).append(";");
				geoTracking.append(nullToEmpty(c.getString(c.getColumnIndex("lat")))).append(";");
				geoTracking.append(nullToEmpty(c.getString(c.getColumnIndex("lon")))).append(";");
				geoTracking.append(nullToEmpty(c.getString(c.getColumnIndex("accuracy")))).append(";");

				geoTracking.append(nullToEmpty(surveyId));
				String[] whereArgs = new String[1];
				whereArgs[0] = Long.toString(c.getLong(c.getColumnIndex("rowid")));
				db.delete("tracking", "rowid=?", whereArgs);
			}

			// Nothing is sent when every row was skipped or the table was empty; the transaction
			// still commits.
			if (vesion2Records > 0) {
				boolean result = MobiAuditApi.sendGeoTracking(profile, geoTracking.toString());
				if (!result) {
					throw new Exception("sendGeoTracking error", HttpRequest.DEFAULT_CAUSE);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			db.endTransaction();
			db.close();
		}
	}

	private String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Refreshes the session of the active profile returned by getActiveMajProfile by fetching its
	 * MSP list, storing the returned identity alias and syncing the MSP profiles. An empty reply
	 * or an authentication failure marker throws, which runSync hands to handleSyncFailure.
	 */
	private void refreshSession() throws Exception {
		Profile activeProfile = ProfileManager.getInstance().getActiveMajProfile();
		if (activeProfile == null) {
			return;
		}

		String xml = MobiAuditApi.getMspList(activeProfile);

		if (xml == null || "".equals(xml)) {
			throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
		} else if (xml.indexOf("authenticationFailure") > -1) {
			throw new Exception("ERROR_AUTHENTIVATION_FAILURE");
		}

		SessionResponse response = SessionResponse.parse(xml);
		ProfileManager.getInstance().setIdentityAlias(response.getAlias());
		ArrayList<MspInfo> mspInfos = response.getMspList();
		ProfileManager.getInstance().syncMspProfiles(mspInfos);
	}

	/**
	 * Fetches onboarding status for the active profile from getActiveMajProfile and stores it in
	 * that profile's inbox details when it is a version error, version warning or onboarding; any
	 * other status, or a null parse, changes nothing. Errors are printed and ignored.
	 */
	private void fetchOnboarding() {
		final Profile profile = ProfileManager.getInstance().getActiveMajProfile();
		if (profile == null) {
			return;
		}
		try {
			String json = MobiAuditApi.onboard(profile);

			OnboardingResponse onboarding = new GsonBuilder().create().fromJson(json, OnboardingResponse.class);
			if (onboarding == null) {
				return;
			}

			Inbox inbox = inboxStore.getInbox(profile.getId());

			if (!"versionError".equals(onboarding.getStatus()) && !"versionWarning".equals(onboarding.getStatus()) && !"onboarding".equals(
					onboarding.getStatus())) {
				return;
			}

			if ("versionError".equals(onboarding.getStatus()) || "versionWarning".equals(onboarding.getStatus())) {
				// Version results are stamped with the current app version code when stored.
				onboarding.versionAtSync = BaseApplication.getVersionCode();
			}

			inbox.getInboxDetails().onboarding = onboarding;

			persistInbox(profile);

			// The onboarding screen is triggered on the UI thread because this method runs on the
			// background thread.
			if (AppSession.getInstance().getActivity() != null) {
				AppSession.getInstance().getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AppSession.getInstance().getActivity().showOnboardingIfNeeded();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the server for quotas newer than the locally stored quota version and lets QuotaSyncer
	 * apply the response to the profile's quota database.
	 */
	private void syncQuotas(Profile profile) {
		QuotaDatabaseHelper dbh = QuotaManager.getInstance().getQuotaDatabase(profile.getId());
		String response = MobiAuditApi.getQuotas(profile, dbh.getQuotaVersion());
		new QuotaSyncer(profile, dbh).sync(response);
	}

	/**
	 * Reconciles the inbox's resources with the server's list. Local resources missing remotely
	 * are deleted, changed ones are re-downloaded, and new ones are downloaded either as datasets
	 * into the database or as files. The inbox is saved after each group that changed something.
	 * File download failures are gathered into one AggregateSyncException and thrown after the
	 * successful downloads have been saved.
	 */
	private void syncResources(Profile profile, Inbox inbox, Inbox remoteInbox, boolean filterOfflineQuotaImages) {
		try {
			ArrayList<Resource> serverSideResources = remoteInbox.getResources();
			ArrayList<Resource> localResources = inbox.getResources();
			HashMap<String, Resource> serverKeys = remoteInbox.getResourcesKeysWithDate();
			HashMap<String, Resource> localKeys = inbox.getResourcesKeysWithDate();
			if (serverSideResources == null) {
				return;
			}

			ArrayList<Resource> toDelete = new ArrayList<>();
			ArrayList<Resource> toDownloadAsDataset = new ArrayList<>();
			ArrayList<Resource> toUpdate = new ArrayList<>();
			ArrayList<Resource> toDownloadAsFileResource = new ArrayList<>();

			// Finding local resources for removal and update
			for (Resource local : localResources) {
				// A resource absent from the server's keys is queued for deletion and not checked
				// further.
				if (!serverKeys.containsKey(local.getGuid())) {
					toDelete.add(local);
					continue;
				}
				Resource remote = serverKeys.get(local.getGuid());

				// Special-GUID datasets are compared by their three manifest times; other
				// resources by lastModified, where a null local value also counts as unchanged.
				if ("dataset".equals(local.getContentType()) && "AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(remote.getNodeTypeGUID())) {
					// A changed node type copies the remote fields first and still falls through
					// to the update queue.
					if (!remote.getNodeTypeGUID().equals(local.getNodeTypeGUID())) {
						// node type changed on the server
						local.update(remote);
					} else if (RequestUtil.sameValue(local.getLastDateTimeRawDataSetDataIsModified(), remote.getLastDateTimeRawDataSetDataIsModified()) && RequestUtil.sameValue(
							local.getLastDateTimeRawDataSetSecurityIsModified(), remote.getLastDateTimeRawDataSetSecurityIsModified()) && RequestUtil.sameValue(
							local.getLastDateTimeSchemaIsModified(), remote.getLastDateTimeSchemaIsModified()) && (!filterOfflineQuotaImages || !local.isHasFiltering())) {
						continue;
					}
				} else if (local.getLastModified() == null || local.getLastModified().equals(serverKeys.get(local.getGuid()).getLastModified())) {
					continue;
				}
				toUpdate.add(local);
			}

			// Finding remote resources to download
			for (Resource remote : serverSideResources) {
				if (!localKeys.containsKey(remote.getGuid())) {
					if ("dataset".equals(remote.getContentType())) {
						toDownloadAsDataset.add(remote);
					} else {
						toDownloadAsFileResource.add(remote);
					}
				}
			}

			// One counter covers all four groups, so progress reads "n of total" across deletes,
			// updates and downloads.
			ProgressCounter prgCounter = new ProgressCounter(toDelete.size() + toDownloadAsDataset.size() + toUpdate.size() + toDownloadAsFileResource.size());
			// Byte progress from individual file downloads is forwarded as a separate progress and
			// max value.
			ByteProgressListener prgListener = new ByteProgressListener() {

				@Override
				public void onProgress(long progress, long max) {
					publishProgress(new ProgressMessage().setProgress(progress).setMax(max));
				}
			};

			// Remove local resources from files and DB
			for (Resource localResource : toDelete) {
				prgCounter.step();

				if ("dataset".equals(localResource.getContentType())) {
					deleteDatasetResource(localResource, profile);
				} else {
					SurveyFileStore.deleteResourceFile(profile, localResource);
				}
				inbox.removeResource(localResource);
			}
			if (toDelete.size() > 0) {
				persistInbox(profile);
			}

			// Update local resources in files and DB
			for (Resource localResource : toUpdate) {
				prgCounter.step();

				if ("dataset".equals(localResource.getContentType())) {
					// syncDataSet returns true or throws, so a dataset failure ends the whole
					// resource pass here.
					if (!syncDataSet(localResource, profile, null)) {
						continue;
					}
				} else {
					String resourceFileName = SurveyFileStore.buildResourceFilename(profile, localResource);
					localResource.setFilename(resourceFileName);
					if (!MobiAuditApi.downloadResource(profile, localResource, prgListener)) {
						throw new Exception("ERROR_NO_CONNECTION", HttpRequest.DEFAULT_CAUSE);
					}
				}
				// The local record takes the server's fields only after its data was replaced
				// successfully.
				localResource.update(serverKeys.get(localResource.getGuid()));
			}
			if (toUpdate.size() > 0) {
				persistInbox(profile);
			}

			// Download dataset resources to DB
			int count = 0;
			for (Resource remoteResource : toDownloadAsDataset) {
				prgCounter.step();

				// Datasets already went to this list by content type, so this check never skips in
				// practice.
				if (!"dataset".equals(remoteResource.getContentType())) {
					continue;
				}
				if (syncDataSet(remoteResource, profile, null)) {
					inbox.addResource(remoteResource);
					count++;
				}
			}
			if (count > 0) {
				persistInbox(profile);
			}

			// Download file resources to file system
			AggregateSyncException aggrigateException = new AggregateSyncException();
			// The aggregate exception and each suppressed error get a single empty stack frame,
			// which keeps the reported errors short.
			aggrigateException.setStackTrace(new StackTraceElement[] { new StackTraceElement("", "", "", 0) });

			boolean errors = false;
			int canceled = 0;
			int downloaded = 0;
			if (toDownloadAsFileResource.size() > 0) {
				ResourceDownloader downloader = new ResourceDownloader();
				downloader.setCounter(prgCounter);
				for (ResourceDownloader.DownloadResult res : downloader.downloadAll(profile, toDownloadAsFileResource)) {
					if (res.isSuccess()) {
						inbox.addResource(res.getResource());
						downloaded++;
					} else {
						errors = true;
						Throwable e = res.getError();
						// Cancelled downloads are only counted; they are summarized below as one
						// suppressed exception.
						if (e instanceof ResourceDownloader.DownloadResult.CancelledDownload) {
							canceled++;
						} else {
							e.setStackTrace(new StackTraceElement[] { new StackTraceElement("", "", "", 0) });
							aggrigateException.addSuppressed(e);
						}
					}
				}
			}
			if (canceled > 0) {
				Exception e = new Exception("Canceled downloades: " + canceled);
				e.setStackTrace(new StackTraceElement[] { new StackTraceElement("", "", "", 0) });
				aggrigateException.addSuppressed(e);
			}
			if (downloaded > 0) {
				persistInbox(profile);
			}
			// Thrown after the successes are saved, so resources that did download are kept.
			if (errors) {
				throw aggrigateException;
			}
		} catch (Throwable undeclared) {
			// Rethrows any checked exception without declaring it, so callers see the original
			// exception type.
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Sends one SCREENOUT history event per recorded screen-out time in UTC and removes each
	 * timestamp the server accepted.
	 */
	private void sendScreenOuts(Survey survey) {
		ArrayList<Date> screenOuts = survey.getScreenOuts();
		if (screenOuts.size() < 1) {
			return;
		}

		Profile p = survey.getProfile();
		for (Date timestamp : screenOuts) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String date = sdf.format(timestamp);

			String result = MobiAuditApi.addHistoryEvent(p, survey.getServerID(), "SCREENOUT", "", date, "0");
			if (result != null) {
				survey.removeScreenOut(timestamp);
			}
		}
	}

	/**
	 * Sends the suspend count as a single history event, using the count as the event value, and
	 * resets it to zero only after the server responds.
	 */
	private void sendSuspendCount(Survey survey) {
		if (survey.getSuspendCount() < 1) {
			return;
		}
		int suspendCount = survey.getSuspendCount();
		String result = MobiAuditApi.addHistoryEvent(survey.getProfile(), survey.getServerID(), "MOBIAUDIT.SUSPEND", "", Integer.toString(suspendCount, 10), "0");
		if (result != null) {
			survey.setSuspendCount(0);
		}
	}

	/**
	 * Creates and acquires the lock only when none exists, so a second call during the same run
	 * does nothing; the lock has no timeout and is released in releaseWakeLock.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) BaseApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SYNC: WAKE LOCK!");
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
	}

	/**
	 * Creates on the server surveys that exist only on the device. A temporary survey is created
	 * from its template id; a saved non-temporary survey missing from the remote list is recreated
	 * using its own server id. Returns true when at least one creation succeeded, so runSync
	 * refetches the remote inbox.
	 */
	private boolean reconcileSurveys(Inbox inbox, Inbox remoteInbox) throws Exception {
		// Building "inbox" to survey map
		HashSet<String> remoteSurveysIds = new HashSet<>();
		for (Survey survey : remoteInbox.surveys) {
			remoteSurveysIds.add(survey.id);
		}
		// Iterates over a copy because surveys may be removed from the inbox during the loop.
		List<Survey> localList = new ArrayList<>(inbox.getSurveys());

		boolean updatedInbox = false;
		for (int i = 0; i < localList.size(); i++) {
			Survey localSurvey = localList.get(i);

			try {
				String matrixId;
				boolean shouldSubmitOnCompleted;
				// Non-temporary surveys that the server still lists, or that were never saved,
				// need no action.
				if (!localSurvey.isTemp()) {
					if (remoteSurveysIds.contains(localSurvey.getServerID())) {
						continue;
					}
					if (!localSurvey.saved) {
						continue;
					}

					ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "CRT MISS",
							"Instance is in the user's mailbox on the device, but not on the server. Attempting to recover from this scenario.");
					matrixId = localSurvey.getServerID();
					shouldSubmitOnCompleted = localSurvey.isShouldSubmitOnCompleted();
				} else {
					matrixId = localSurvey.getTempleteSurveyId();
					shouldSubmitOnCompleted = localSurvey.isShouldSubmitOnCompleted();
				}

				CreateResult result = createSurvey(localSurvey, matrixId, shouldSubmitOnCompleted);

				// On success the survey takes the new server id and becomes a saved, non-temporary
				// survey; the inbox is saved at once so a later failure does not lose the new id.
				if (result.isCreated()) {
					localSurvey.setServerID(result.getServerId());
					// Dashes are removed from the returned version id. Example: "ab-12-cd" becomes
					// "ab12cd".
					localSurvey.setVersionid(result.getVersionId().replace("-", ""));
					localSurvey.saved = true;
					localSurvey.setTemp(false);
					persistInbox(localSurvey.getProfile());
					updatedInbox = true;
				} else {
					// A creation the server explicitly refused removes the survey from the inbox,
					// leaving its files in place.
					inbox.removeSurvey(localSurvey);
					persistInbox(localSurvey.getProfile());
				}
			} catch (CorruptedViewStateException e) {
				// An unreadable view state drops the survey and deletes its files, after recording
				// an error naming the instance.
				addError(localSurvey.getProfile(), localSurvey.getProfile().getProfileStringSyncError());
				addError(localSurvey.getProfile(), s("message_sync_survey_skipped_error").replace("%instanceID%", localSurvey.getIdForLogs()),
						(Exception) e.getCause());
				ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "VSAAPPEND", "Survey Instance Skipped on CreateSurvey!");
				localSurvey.saved = true;
				inbox.removeSurvey(localSurvey);
				localSurvey.deleteSurveyFiles();
				persistInbox(localSurvey.getProfile());
			}
		}
		return updatedInbox;
	}

	/**
	 * Records an error title without a cause for the profile.
	 */
	private void addError(Profile profile, String title) {
		addErrorRecord(profile.getId(), title, null);
	}

	/**
	 * Used when posting is suppressed by selectedOnly: after a one-second pause, the server copy
	 * is marked synced and complete and takes the attachment flags of the local copy when one
	 * exists.
	 */
	private void markSurveyComplete(Profile profile, Survey localSurvey, Survey surveyOnServer) {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		surveyOnServer.setSync(true);
		surveyOnServer.setStat("complete");
		if (localSurvey != null) {
			surveyOnServer.setAllowAttachments(localSurvey.isAllowAttachments());
			surveyOnServer.setHasAttachments(localSurvey.isHasAttachments());
		}
	}

	/**
	 * Records an error with its cause for the profile.
	 */
	private void addError(Profile profile, String title, Exception cause) {
		addErrorRecord(profile.getId(), title, cause);
	}

	/**
	 * Refreshes the skips-and-triggers script in app storage. The remote manifest is fetched and
	 * normalized; the script is downloaded only when the manifest names the expected file and
	 * differs from the stored copy. Any empty reply leaves the local files untouched.
	 */
	private void updateSkipsScript() {
		String url = System.getProperty("mobiaudit.skipsServer", "https://ops.sync-vendor.example") + "/open/data.asp?post=%7B%22action%22%3A%22getdata%22%2C%22JSONPath%22%3A%22dataset.data.result%22%2C%22dataset%22%3A%7B%22datasetname%22%3A%22%2FApps%2FSM%2FSurvey%2FGetRulesAndEvents_2JSEscaped%22%7D%2C%22parameters%22%3A%5B%7B%22name%22%3A%22SecurityObjectUserID%22%2C%22value%22%3Anull%7D%2C%7B%22name%22%3A%22MiscSettings%22%2C%22value%22%3Anull%7D%2C%7B%22name%22%3A%22ScriptName%22%2C%22value%22%3A%22SkipsAndTriggers2Execute_manifest.js%22%7D%5D%7D";

		HttpRequest req = new HttpRequest();
		req.setUrl(url);
		String content = req.execute();
		if (content == null || "".equals(content)) {
			return;
		}

		String remoteManifest = content.trim();
		remoteManifest = RequestUtil.normalize(remoteManifest);

		String manifestLine = "\"manifest\": \"" + "SkipsAndTriggers2Execute_manifest.js" + "\"";
		// A reply without the expected manifest line is treated as invalid and ignored.
		if (remoteManifest.indexOf(manifestLine) == -1) {
			return;
		}

		String localManifest = FileUtils.readFile(BaseApplication.getStoragePath() + "SkipsAndTriggers2Execute_manifest.js");
		if (remoteManifest.equals(localManifest)) {
			return;
		}

		req = new HttpRequest();
		req.setUrl(System.getProperty("mobiaudit.skipsServer", "https://ops.sync-vendor.example") + "/mobiaudit/SkipsAndTriggers2Execute.js");
		String script = req.execute();
		if (script == null || "".equals(script)) {
			return;
		}

		// The manifest is written after the script, so a stored manifest always follows a stored
		// script.
		FileUtils.writeFile(BaseApplication.getStoragePath() + "SkipsAndTriggers2Execute.js", script, false);
		FileUtils.writeFile(BaseApplication.getStoragePath() + "SkipsAndTriggers2Execute_manifest.js", remoteManifest, false);
	}

	/**
	 * Appends to the profile's error list, creating the list on first use and storing it back in
	 * the map.
	 */
	private void addErrorRecord(String profileId, String message, Exception e) {
		ArrayList<SyncError> profileErrors = errorsByProfileId.get(profileId);
		if (profileErrors == null) {
			profileErrors = new ArrayList<>();
		}
		profileErrors.add(new SyncError(message, e));
		errorsByProfileId.put(profileId, profileErrors);
	}

	/**
	 * Compares the device clock with the server time from the inbox details and logs an offset
	 * beyond five minutes. Any missing detail or an unparseable time skips the check.
	 */
	private void checkClockSkew(Profile profile, Inbox inbox, boolean firstProfile) {
		if (inbox == null) {
			return;
		}
		if (inbox.getInboxDetails() == null) {
			return;
		}
		if (inbox.getInboxDetails().currentTime == null) {
			return;
		}
		Date serverTime = DateFormatter.parseDate(inbox.getInboxDetails().currentTime);
		if (serverTime == null) {
			return;
		}
		Date deviceTime = new Date();
		long serverTimeDiff = deviceTime.getTime() - serverTime.getTime();
		// 300,000 ms is five minutes either way. Example: device 12:06:00, server 12:00:00 gives
		// +360,000, so the alert is logged; a 4-minute offset is not.
		if (serverTimeDiff > 300000 || serverTimeDiff < -300000) {
			// Show alert only for the first profile
			boolean alertDisplayed = false;
			if (firstProfile) {
				alertDisplayed = showClockAlert();
			}
			ActivityLog.log(profile.getId(), "0", "DT INACC", "Inaccurate date time, offset: " + serverTimeDiff + ", alert: " + alertDisplayed);
		}
	}

	/**
	 * Deflates the UTF-8 text and Base64-encodes it as URL-safe, unwrapped text. Any error is
	 * rethrown as an internal server error.
	 */
	private String compressAndEncode(String jsonString) throws Exception {
		String output = null;
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			Base64OutputStream base64Stream = new Base64OutputStream(byteArrayOutputStream, Base64.URL_SAFE | Base64.NO_WRAP);
			// The true flag produces raw deflate data without the zlib header and checksum.
			DeflaterOutputStream deflateStream = new DeflaterOutputStream(base64Stream, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
			deflateStream.write(jsonString.getBytes("UTF-8"));
			deflateStream.flush();
			// Closing the deflater writes its final compressed block into the Base64 stream, and
			// closing that writes the last encoded characters; reading the buffer before both
			// closes would give a truncated result.
			deflateStream.close();
			base64Stream.flush();
			base64Stream.close();
			output = new String(byteArrayOutputStream.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("ERROR_INTERNAL_SERVER_ERROR", e);
		}
		return output;
	}

	/**
	 * Asks the server to create a survey instance from matrixId. A missing response or an unknown
	 * status throws, "ok" with both ids returns a created result, and "error" logs the local data
	 * and returns a not-created result so the caller drops the survey.
	 */
	private CreateResult createSurvey(Survey survey, String matrixId, boolean shouldSubmitOnCompleted) throws Exception {
		String username = survey.getProfile().getId();
		// The value sent as username is the profile id and survey id joined with no separator.
		username += survey.getId();

		HttpRequest req = MobiAuditApi.addSurveyRequest(survey.getProfile(), matrixId, username, shouldSubmitOnCompleted);

		String xml = req.execute();
		if (xml == null) {
			ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR CRT",
					"Error Creating a survey. HTTP Status!=200 (" + req.getStatusCode() + ") Check for dumps." + " Matrix:" + matrixId + " Comp:" + shouldSubmitOnCompleted);
			throw new Exception("ERROR_NO_CONNECTION");
		}

		// The status is read from the stat element of the XML reply.
		String stat = RequestUtil.extractXmlValue(xml, "stat");

		if ("ok".equals(stat)) {

			String sid = RequestUtil.extractXmlValue(xml, "instanceId");
			String vid = RequestUtil.extractXmlValue(xml, "versionId");

			if (sid == null || vid == null) {
				ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR CRT",
						"Error Creating a survey. Invalid ids. Resp:" + xml + " Matrix:" + matrixId + " Comp:" + shouldSubmitOnCompleted);
				throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
			}

			ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "CREATE", "Survey created on server: " + sid + " Resp:" + xml + " Matrix:" + matrixId + " Comp:" + shouldSubmitOnCompleted);
			return new CreateResult(true, sid, vid);
		} else if ("error".equals(stat)) {
			// An unreadable generation 3 view state becomes CorruptedViewStateException, which
			// reconcileSurveys handles by dropping the survey.
			if ("3".equals(survey.getGenerationVersion())) {
				// Gen 3: log the compressed viewstate
				String viewState = "";
				try {
					viewState = SurveyFileStore.loadViewState(survey.getProfile().getId(), survey.getId(), survey.getProfile().isEncrytedFileFormatV2());
				} catch (RuntimeException e) {
					throw new CorruptedViewStateException(e);
				}
				if (viewState != null) {
					viewState = compressAndEncode(viewState);
				} else {
					viewState = "";
				}
				ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR CRT",
						"Error Creating a survey. Removing. Resp:" + xml + " Matrix:" + matrixId + " Comp:" + shouldSubmitOnCompleted + " Data: " + viewState);
			} else {
				ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR CRT",
						"Error Creating a survey. Removing. Resp:" + xml + " Matrix:" + matrixId + " Comp:" + shouldSubmitOnCompleted + " Data: " + survey.getSkipped()
								+ survey.getParsedXML());
			}
			// Empty ids mark the refusal; reconcileSurveys removes the survey when isCreated is
			// false.
			return new CreateResult(false, "", "");

		} else {

			ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR CRT",
					"Error Creating a survey. Resp:" + xml + " Matrix:" + matrixId + " Comp:" + shouldSubmitOnCompleted);
			throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
		}
	}

	/**
	 * Deletes every stored attachment of the survey and saves the empty map; nothing is saved when
	 * there were none.
	 */
	private void removeAttachments(Profile profile, Survey survey) {
		AttachmentStore attachmentStore = AttachmentStore.getInstance();
		HashMap<String, AttachmentImage> attachmentsMap = attachmentStore.loadAttachments(profile, survey);
		Set<String> attachmentsKeysToBeDeleted = new HashSet<>();
		attachmentsKeysToBeDeleted.addAll(attachmentsMap.keySet());
		String[] attachmentsKeysArrayToBeDeleted = attachmentsKeysToBeDeleted.toArray(new String[0]);

		if (attachmentsKeysArrayToBeDeleted.length <= 0) {
			return;
		}

		for (String key : attachmentsKeysArrayToBeDeleted) {
			attachmentStore.deleteAttachment(attachmentsMap.get(key));
			attachmentsMap.remove(key);
		}
		attachmentStore.saveAttachments(profile, survey, attachmentsMap);
	}

	/**
	 * Sends one survey to the server, with its attachments first. It returns true when the
	 * instance stays active, so the caller re-downloads it, and false when it is deactivated or
	 * submitted on post, so local files are removed. Server errors and lost connections throw; a
	 * 500 status is recorded as a profile error before the ServerException is thrown, which is why
	 * callers ignore ServerException.
	 */
	private boolean postSurvey(Profile profile, Survey localSurvey, Survey surveyOnServer, boolean convertToTemp, boolean closeForce) {
		try {
			// for templates the passed closeForce value is ignored
			if (localSurvey.isTemplate()) {
				// closeForce also suppresses the chunk-discarded alert and the submit on
				// completion below.
				closeForce = true;
			}

			AttachmentStore attachmentStore = AttachmentStore.getInstance();
			HashMap<String, AttachmentImage> attachmentsMap = attachmentStore.loadAttachments(profile, localSurvey);

			// Attachments marked deleted are removed on the server and from the map before
			// uploading, so deleted files are never sent.
			String[] attachmentsKeysToBeDeleted = attachmentsMap.keySet().toArray(new String[0]);
			for (String key : attachmentsKeysToBeDeleted) {
				AttachmentImage aImage = attachmentsMap.get(key);
				if (!aImage.isDeleted()) {
					continue;
				}
				MobiAuditApi.deleteAttachment(profile, aImage.getId());
				attachmentsMap.remove(key);
			}
			attachmentStore.saveAttachments(profile, localSurvey, attachmentsMap);

			String[] attachmentsKeys = attachmentsMap.keySet().toArray(new String[0]);

			// Sort on creation time
			List<AttachmentImage> attachments = new ArrayList<>(attachmentsMap.values());
			// Uploading oldest first keeps the server's attachment order equal to creation order.
			Collections.sort(attachments, new Comparator<AttachmentImage>() {

				@Override
				public int compare(AttachmentImage lhs, AttachmentImage rhs) {
					return Long.compare(lhs.getTimeCreated(), rhs.getTimeCreated());
				}
			});

			for (AttachmentImage aImage : attachments) {
				if (aImage.isSynced()) {
					// Already uploaded
					continue;
				}
				syncAttachment(aImage, localSurvey, surveyOnServer, profile, attachmentsMap, attachmentStore);
			}
			attachmentStore.saveAttachments(profile, localSurvey, attachmentsMap);

			// Posting the survey
			String postData;
			// The credentials and generation version are URL-encoded into the form prefix that
			// buildPostData extends.
			String username = RequestUtil.encode(profile.getUsername());
			String password = RequestUtil.encode(profile.getPassword());
			String genVersion = RequestUtil.encode(localSurvey.getGenerationVersion());

			postData = String.format(Locale.US, "username=%s&password=%s&genVersion=%s&keepalive=true&usesession=true", username, password, genVersion);
			try {
				postData += buildPostData(profile, localSurvey, convertToTemp);
			} catch (EmptyViewStateException e) {
				// With an empty view state only the suspend count, screen-outs and discards are
				// sent; the instance is marked synced and kept.
				sendSuspendCount(localSurvey);
				sendScreenOuts(localSurvey);
				sendDiscards(localSurvey);
				ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "EMPTY VS", "Empty viewstate, nothing to send.");
				surveyOnServer.setSync(true);
				return true;
			} catch (RuntimeException e) {
				// Any runtime failure while building the body records an error and skips this
				// instance without sending it.
				addError(profile, profile.getProfileStringSyncError());
				addError(profile, s("message_sync_survey_skipped_error").replace("%instanceID%", localSurvey.getIdForLogs()), e);
				ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "VSAAPPEND", "Survey Instance Skipped!");
				surveyOnServer.saved = true;
				return true;
			}

			String response = null;
			HttpRequest req = MobiAuditApi.postSurvey(profile, postData);
			response = req.execute();

			if (response == null) { // connection failed
				ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "ERROR POST",
						"Error posting a survey. HTTPSTAT!=200 (" + req.getStatusCode() + ") Check for dumps.");
				// Only status 500 is reported as a server error; every other failure counts as a
				// lost connection and aborts the profile.
				if (req.getStatusCode() == 500) {
					ServerException e = new ServerException(req.getStatusCode(), req.getStatusMessage());
					addError(profile, profile.getProfileStringSyncError());
					addError(profile, s("ma_message_sync_survey_skipped_server_error").replace("%instanceID%", localSurvey.getIdForLogs()), e);
					ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "ERROR POST", "Survey Instance Skipped! Server error 500: " + e.getDetail());
					throw e;
				} else {
					throw new Exception("ERROR_NO_CONNECTION", HttpRequest.DEFAULT_CAUSE);
				}
			}

			String stat = RequestUtil.extractXmlValue(response, "stat");

			// "deactivated" returns false so applySyncResult removes the local files and map
			// entry.
			if ("deactivated".equals(stat)) {
				ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "DEACTIVAT", "Survey was send to 9G table");
				return false;
			} else if ("ok".equals(stat)) {

				// clear view state
				if ("3".equals(localSurvey.getGenerationVersion())) {
					// After a successful post the stored view state and shopper note are cleared
					// and the inbox entry is emptied, since the server now holds the data.
					SurveyFileStore.clearViewState(profile.getId(), localSurvey.getId());
				}
				localSurvey.clearLocalShopperNote();

				ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "POST", "Survey posted. Resp: " + response);

				// The counters are sent only after the post succeeds, and the time totals are
				// reset so they are not counted twice.
				inboxStore.clearSurveyFromInbox(profile.getId(), localSurvey.getId());

				sendSuspendCount(localSurvey);
				sendScreenOuts(localSurvey);
				sendDiscards(localSurvey);

				localSurvey.setTotalTime(0);
				localSurvey.setActiveTime(0);

				// The chunk-discarded alert is attempted only without closeForce, and any failure
				// showing it is ignored.
				if (!closeForce) {
					if (response.contains("chunkDiscarded=\"true\"")) {
						ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "POST CONF", "Chunk discarded: " + localSurvey.getId());
						try {
							AppSession.getInstance().getActivity().showChunkDiscardedError(localSurvey);
						} catch (Exception e) {}
					}
				}

				// The version is read from the raw reply text: 9 is the length of version=" and
				// the value runs to the next quote. Example: version="42" yields 42.
				int s = response.indexOf("version=\"");

				if (s > -1) {
					s += 9;
					String verId = response.substring(s, response.indexOf('\"', s));
					surveyOnServer.setVersionid(verId);
				}
				surveyOnServer.setProfile(localSurvey.getProfile());

				// 11 is the length of completed="; any value other than "true" counts as
				// incomplete.
				s = response.indexOf("completed=\"");
				if (s > -1) {
					s += 11;
					String cs = response.substring(s, response.indexOf('\"', s));
					if ("true".equals(cs)) { // complete
						surveyOnServer.setStat("complete");
						// A completed survey flagged for submit is submitted at once and returns
						// false, so the local copy is removed.
						if (!closeForce && localSurvey.isShouldSubmitOnCompleted()) {
							publishProgress(new ProgressMessage().setTitle(s("R.string.message_submitting")));
							boolean statusOk = MobiAuditApi.sendSurveyCompleted(surveyOnServer);
							if (!statusOk) {
								throw new Exception("ERROR_NO_CONNECTION", HttpRequest.DEFAULT_CAUSE);
							} else {
								AppSession.getInstance().submitted = true;
								ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "SUBMIT", "Submitted on post.");
								return false;
							}
						}
					} else { // incomplete
						surveyOnServer.setStat("incomplete");
						// An incomplete result clears the submit flag on both copies, so a later
						// completion is not submitted automatically.
						if (localSurvey.isShouldSubmitOnCompleted()) {
							localSurvey.setShouldSubmitOnCompleted(false);
							surveyOnServer.setShouldSubmitOnCompleted(false);
						}
					}
				}
				surveyOnServer.setSync(true);
				return true;
			} else {
				ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "ERROR POST", "Error posting a survey. Resp: " + response);
				throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Drives the whole pass. Each profile, with the active one first, gets notification
	 * registration and a log upload; then, except for the profiles that only refresh their
	 * session, its inbox is fetched, reconciled and pruned, its protos, datasets, resources and
	 * surveys are synced, and the result is saved. A failure for an active profile grays the
	 * remaining surveys and is reported through handleSyncFailure, after which the next profile is
	 * processed.
	 */
	private Boolean runSync() {
		if (options == null) {
			options = new SyncOptions();
		}

		acquireWakeLock();
		// The skips script is updated only when no survey is open, so a running survey keeps the
		// script it loaded.
		if (AppSession.getInstance().getCurrentSurveyKey() == null) {
			updateSkipsScript();
		}
		ArrayList<Profile> profiles = profileStore.getActiveProfiles();
		Profile onlyProfile;
		Profile activeProfile = profileStore.getActiveMajProfile();
		// The active profile is moved to the front so clock alerts and language changes, which
		// depend on ni == 0, apply to it.
		if (activeProfile != null) {
			profiles.remove(activeProfile);
			profiles.add(0, activeProfile);
		}

		// With activeOnly the list is replaced by the active profile alone; if there is none,
		// every profile is still synced.
		if (options.isActiveOnly()) { // active - sync only active profile
			onlyProfile = profileStore.getActiveProfile();
			if (onlyProfile != null) {
				profiles = new ArrayList<>();
				profiles.add(onlyProfile);
			}
		}

		int pCount = profiles.size();
		fetchOnboarding();
		for (int ni = 0; ni < pCount; ++ni) {
			Profile profile = profiles.get(ni);

			publishProgress(new ProgressMessage(
					s("R.string.sync_profile") + "<br/><font color='#9F9F9F' size='14sp'>" + profile.getProfileStringSync() + "</font>")
					.setTitle("")
					.setMessage(""));

			registerForNotifications(profile);
			uploadSyncLog(profile, profile.getId());
			String localProfileId = profile.getId();
			Inbox inbox = inboxStore.getInbox(localProfileId);
			// A profile without a local inbox is skipped entirely, including the final log upload.
			if (inbox == null) {
				continue;
			}
			// Cleared so markGrayedSurveys falls back to the inbox's own map if this profile fails
			// before the download loop.
			surveysByServerId = null;

			publishProgress(new ProgressMessage().setTitle(s("R.string.sync_getting_inbox")).setMessage(""));
			Inbox remoteInbox = null;
			try {
				// These profiles only refresh their session; the continue also skips the final log
				// upload for them.
				if (profile.isMAJ() || profile.isMAJLogedOut()) {
					refreshSession();
					continue;
				}
				removeDiscardedSurveys(profile);
				remoteInbox = fetchInbox(profile);
				if (AppSession.getInstance().getActivity() != null) {
					SyncHelper.notifyInboxUpdated(AppSession.getInstance().getActivity(), profile, remoteInbox);
				}

				inbox.blocks = remoteInbox.blocks;
				// Any survey created on the server makes the fetched inbox stale, so it is fetched
				// again.
				boolean updatedInbox = reconcileSurveys(inbox, remoteInbox);
				if (updatedInbox) {
					remoteInbox = fetchInbox(profile);
				}

				checkClockSkew(profile, remoteInbox, ni == 0);

				// The server's language is applied only for the first, active profile and only
				// while the tour has not been shown.
				if (!BaseApplication.isTourShown() && (profile.getActive() && ni == 0)) {
					OfficeSettings.getInstance().setLanguageOverride(remoteInbox.getInboxDetails().language);
					BaseApplication.getInstance().applyPreferredLocale();
				}
				OfficeSettings.getInstance().setShopperCountry(remoteInbox.getInboxDetails().country);
				OfficeSettings.getInstance().setShopperUrl(profile.getUrl());

				profile.isFirstSync = false;
				sendGeoTracking(profile);

				// Filtering out surveys not listed in the new inbox
				Set<String> ids = inbox.getSurveyServerIds();
				// Server ids present locally but missing from the remote inbox are removed from
				// the device, except for the open survey, whose proto is kept, and temporary
				// surveys that have not reached the server.
				ids.removeAll(remoteInbox.getSurveyIds());
				HashMap<String, Survey> localSurveys = inbox.getSurveysByServerSurveyId();
				String currentProtoId = null;
				for (String id : ids) {
					Survey survey = localSurveys.get(id);
					String key = survey.getProfile().getId() + survey.getId();
					if (key.equals(AppSession.getInstance().getCurrentSurveyKey())) {
						currentProtoId = survey.getProtoId();
						continue;
					}
					if (!survey.isTemp()) {
						survey.deleteSurveyFiles();
						inbox.surveys.remove(survey);
					}
				}

				// Updating protos
				HashSet<String> openedRemoteProtoIds = new HashSet<>();
				// Protos still used by any remaining local survey are protected from deletion
				// below.
				for (Survey survey : inbox.surveys) {
					openedRemoteProtoIds.add(survey.protoId);
				}

				// A proto no longer on the server is deleted unless the open survey or another
				// local survey still uses it.
				Set<String> protosIds = inbox.getProtoIds();
				protosIds.removeAll(remoteInbox.getProtoIds());
				HashMap<String, Proto> protos = inbox.getProtoById();
				for (String protoId : protosIds) {
					if (protoId.equals(currentProtoId)) {
						continue;
					}

					if (openedRemoteProtoIds.contains(protoId)) {
						continue;
					}

					SurveyFileStore.deleteProto(profile, protoId);
					inbox.protos.remove(protos.get(protoId));
				}

				inbox.setQuotasSupport("True".equals(remoteInbox.inboxDetails.quotasSupport));
				inbox.setPayProcessGenerationVersion(remoteInbox.getInboxDetails().payProcessGenerationVersion);
				inbox.setShouldDisplayMobileApplicationMessage("1".equals(remoteInbox.getInboxDetails().shouldDisplayMobileApplicationMessage));
				inbox.setShouldCheckIfAfterStartDate("True".equals(remoteInbox.getInboxDetails().shouldCheckIfAfterStartDate));
				persistInbox(profile);

				HashSet<String> closedProtos = new HashSet<>();
				for (Survey s : remoteInbox.surveys) {
					if (s.isClosed()) {
						closedProtos.add(s.getProtoId());
					}
				}

				// A language change, or a local language that is not known yet, forces every proto
				// to be downloaded again.
				boolean refreshInbox = false;
				if (inbox.inboxDetails != null && inbox.inboxDetails.language != null && inbox.inboxDetails.language.equals(
						remoteInbox.inboxDetails.language)) {
					refreshInbox = false;
				} else {
					refreshInbox = true;
				}

				HashMap<String, Proto> localProtos = inbox.getProtoById();
				// A trailing null in the remote proto list is removed, and any other null is
				// skipped in the loop.
				if (remoteInbox.protos.size() > 0 && remoteInbox.protos.get(remoteInbox.protos.size() - 1) == null) {
					remoteInbox.protos.remove(remoteInbox.protos.size() - 1);
				}
				for (int i = 0, maxi = remoteInbox.protos.size(); i < maxi; i++) {
					if (remoteInbox.protos.get(i) == null) {
						continue;
					}
					publishProgress(new ProgressMessage().setTitle(s("R.string.sync_getting_forms")).setMessage(
							String.format(s("R.string.sync_n_of_n"), i + 1, maxi)).setProgress(i).setMax(maxi));

					// Retrieving proto if changed and no closed survey uses it
					String remoteProtoId = remoteInbox.protos.get(i).getProtoSurveyID();
					Proto remoteProto = remoteInbox.protos.get(i);
					// A proto is downloaded when it is missing locally, when its version or
					// generation differs, or when the language changed, but never while a closed
					// remote survey uses it. A failed download aborts the profile.
					if ((localProtos.size() == 0 || //
							(!localProtos.containsKey(remoteProtoId) || //
									!localProtos.get(remoteProtoId).getProtoSurveyVersion().equals(remoteProto.getProtoSurveyVersion()) || //
									refreshInbox || //
									!localProtos.get(remoteProtoId).getGenerationVersion().equals(remoteProto.getGenerationVersion())))
							&& !closedProtos.contains(remoteProto.getProtoSurveyID())) {
						// The old entry is removed first, so a failed download leaves no stale
						// entry in the map.
						localProtos.remove(remoteProtoId);
						boolean updated = downloadProto(profile, remoteProto);
						if (!updated) {
							ActivityLog.log(profile.getId(), "", "ERROR DP", "Error downloading proto: " + remoteProto.getProtoSurveyID());
							throw new Exception("ERROR_INTERNAL_SERVER_ERROR", HttpRequest.DEFAULT_CAUSE);
						} else {
							localProtos.put(remoteProtoId, remoteProto);
						}
					}
				}

				// The remote inbox details replace the local ones only after all protos are in
				// place, and are stamped with the current app version.
				inbox.setProtos(localProtos);
				inbox.setInboxDetails(remoteInbox.getInboxDetails());
				inbox.getInboxDetails().versionAtSync = BaseApplication.getVersionCode();

				if (AppSession.getInstance().getActivity() != null
						&& (inbox.getInboxDetails().versionCheckResult != null && !"".equals(inbox.getInboxDetails().versionCheckResult))) {
					AppSession.getInstance().getActivity().showVersionCheckResult(profile, inbox.getInboxDetails().versionCheckResult,
							RequestUtil.escapeJson(inbox.getInboxDetails().versionCheckMessage));
				}

				persistInbox(profile);

				// Updating datasets changes
				publishProgress(new ProgressMessage().setTitle(s("R.string.sync_getting_resource_data")).setMessage(""));
				syncDataSetChanges(profile, inbox, remoteInbox);

				// Updating resources
				surveysByServerId = inbox.getSurveysByServerSurveyId();
				// New remote locations set the flag that forces filtered datasets to be
				// re-downloaded in syncResources.
				syncResources(profile, inbox, remoteInbox, hasNewLocations(surveysByServerId.values().toArray(new Survey[0]), remoteInbox.surveys));

				// Downloading surveys
				int maxi = remoteInbox.surveys.size();
				for (int i = 0; i < maxi; i++) {
					Survey surveyOnServer = remoteInbox.surveys.get(i);
					if (surveyOnServer == null) {
						continue;
					}

					if (selectedOnly && surveyIdFilter.contains(surveyOnServer.getId())) {
						continue;
					}

					String key = profile.getId() + surveyOnServer.getId();
					// The survey currently syncing is recorded in the app session; the one open in
					// the UI is never touched.
					AppSession.getInstance().syncingSurveyKey = key;
					if (key.equals(AppSession.getInstance().getCurrentSurveyKey())) {
						continue;
					}

					Survey localSurvey = surveysByServerId.get(surveyOnServer.getId());
					if (localSurvey != null && localSurvey.isLoadPredefinedOnly()) {
						continue;
					}

					// A local survey that started as temporary keeps its local id and server id on
					// the server copy, so files and maps still match.
					if (localSurvey != null && localSurvey.wasTemp()) {
						surveyOnServer.setId(localSurvey.id);
						surveyOnServer.setServerID(localSurvey.getServerID());
					}

					if (localSurvey != null && localSurvey.getTimestamp() != null) {
						surveyOnServer.setTimestamp(localSurvey.getTimestamp());
					}

					if (localSurvey != null) {
						surveyOnServer.setMoreVisible(localSurvey.isMoreVisible());
					}
					// When protos disagree, a template or an untouched local survey adopts the
					// server's proto; a saved or synced one keeps its own.
					if (localSurvey != null && !localSurvey.protoId.equals(surveyOnServer.protoId)) {
						boolean localSurveyTemplate = localSurvey.isTemplate();
						if (localSurveyTemplate || (!localSurvey.saved && !localSurvey.sync)) {
							localSurvey.protoId = surveyOnServer.protoId;
						} else {
							surveyOnServer.protoId = localSurvey.protoId;
						}
					}
					publishProgress(new ProgressMessage().setTitle(s("R.string.sync_getting_survey")).setMessage(
							String.format(s("R.string.sync_n_of_n"), i + 1, maxi)).setProgress(i).setMax(maxi));

					if (localSurvey != null) {
						surveyOnServer.setWarnings(localSurvey.getWarnings());
					}

					// Cases in order: new on the server, reopened on the server, same version
					// (post if saved, refresh if grayed, otherwise merge), different version but
					// unsaved locally (take the server copy), and a real conflict.
					if (localSurvey == null) {
						downloadSurveyData(profile, surveyOnServer);
						surveysByServerId.put(surveyOnServer.getServerID(), surveyOnServer);
					} else if (localSurvey.isClosed() && !surveyOnServer.isClosed()) {
						// A survey closed locally but open on the server is downloaded again,
						// carrying over the attributes from its temporary stage.
						downloadSurveyData(profile, surveyOnServer);
						if (localSurvey.wasTemp()) {
							surveyOnServer.copyWasTempAtributesFrom(localSurvey);
						}
						surveysByServerId.put(surveyOnServer.getServerID(), surveyOnServer);
					} else if (localSurvey.versionid.equals(surveyOnServer.versionid) && //
							localSurvey.getGenerationVersion().equals(surveyOnServer.getGenerationVersion())) {
						if (localSurvey.saved) {
							publishProgress(new ProgressMessage().setTitle(s("R.string.sync_posting_survey")));
							if (!selectedOnly) {
								try {

									applySyncResult(profile, localSurvey, surveyOnServer, false, false);
								} catch (ServerException e) {
									// already reported while posting
								} catch (RuntimeException e) {
									// A corrupted stream is recorded as an error for this survey
									// only; other runtime failures abort the profile.
									if (e.getCause() instanceof StreamCorruptedException) {
										addError(profile, profile.getProfileStringSyncError());
										addError(profile, "Corrupted Survey! Survey data can't be sent to the server: " + localSurvey.getId() + " " + localSurvey.getServerID(), e);
									} else {
										throw e;
									}
								}
							} else {
								markSurveyComplete(profile, localSurvey, surveyOnServer);
								surveysByServerId.put(surveyOnServer.getServerID(), surveyOnServer);
							}
						} else if (localSurvey.grayed) {
							// Grayed surveys were listed but never downloaded, so their data is
							// fetched now.
							downloadSurveyData(profile, surveyOnServer);
							surveysByServerId.put(surveyOnServer.getServerID(), surveyOnServer);
						} else {
							// An unchanged, unsaved survey keeps its local object updated with the
							// server fields, and its logo is downloaded only when the domain
							// changed.
							localSurvey.UpdateWithRemoteOnSync(surveyOnServer);

							surveysByServerId.put(surveyOnServer.getServerID(), localSurvey);

							boolean hasNewLogo = !DomainMatcher.sameDomain(localSurvey.getLocationLogoUnescaped(), surveyOnServer.getLocationLogoUnescaped());
							if (hasNewLogo) {
								localSurvey.setLocationLogo(surveyOnServer.getLocationLogo());
								downloadLocationLogo(profile, surveyOnServer.getLocationLogoUnescaped());
							}

						}
					} else if (!localSurvey.saved) {
						// Different versions with no local edits: the server copy simply replaces
						// the local one.
						downloadSurveyData(profile, surveyOnServer);
						if (localSurvey.wasTemp()) {
							surveyOnServer.copyWasTempAtributesFrom(localSurvey);
						}
						surveysByServerId.put(surveyOnServer.getServerID(), surveyOnServer);
					} else {
						// Clears any earlier choice so the wait below blocks until a new one is
						// made.
						BaseApplication.setSessionNumber(null);

						Integer pressedButtonId = R.id.buttonServer;
						boolean conflictSolved = false;
						// A survey flagged for submit on completion is resolved as local without
						// asking.
						if (!selectedOnly && localSurvey.isShouldSubmitOnCompleted()) {
							pressedButtonId = R.id.buttonLocal;
							conflictSolved = true;
						}
						if (!selectedOnly && !conflictSolved) {

							// Wait for the user to choose a version
							publishProgress(new ProgressMessage().setFrom(localSurvey).setTo(surveyOnServer));
							// Blocks this background thread on the app context's monitor until a
							// session number is set; the loop checks again after every wake-up.
							synchronized (BaseApplication.getAppContext()) {
								while (BaseApplication.getSessionNumber() == null) {
									BaseApplication.getAppContext().wait();
								}
							}
							pressedButtonId = BaseApplication.getSessionNumber();

						}

						// The local copy stays in the map unless a branch below replaces it.
						surveysByServerId.put(localSurvey.getServerID(), localSurvey);

						switch (pressedButtonId) {
						case R.id.buttonLocal:

							try {
								ActivityLog.log(profile.getId(), localSurvey.getIdForLogs(), "CONF", "Conflict resolved: LOCAL");
							} catch (Exception e2) {
								e2.printStackTrace();
							}

							publishProgress(new ProgressMessage().setTitle(s("R.string.sync_posting_survey")));
							try {

								// convertToTemp adds useClient=1 to the post, so the local data is
								// sent as the winning version.
								applySyncResult(profile, localSurvey, surveyOnServer, true, false);
							} catch (ServerException e) {
								// already reported while posting
							}
							break;
						case R.id.buttonServer:

							try {
								ActivityLog.log(profile.getId(), localSurvey.getIdForLogs(), "CONF", "Conflict resolved: SERVER");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							// Generation 3 posts with closeForce, which disables the completion
							// submit; older generations log the discarded local data and download
							// the server copy.
							if ("3".equals(localSurvey.getGenerationVersion())) {
								try {
									applySyncResult(profile, localSurvey, surveyOnServer, false, true);
								} catch (ServerException e) {
									// already reported while posting
								}
							} else {
								try {
									String data = buildPostData(profile, localSurvey, false);
									ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "CONF", "Discarded data: Matrix:" + localSurvey
											.getTempleteSurveyId() + " Comp:" + localSurvey.isShouldSubmitOnCompleted() + " Data: " + data);
								} catch (EmptyViewStateException e) {
									ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "CONF", "Discarded data: Matrix:" + localSurvey
											.getTempleteSurveyId() + " Comp:" + localSurvey.isShouldSubmitOnCompleted() + " Data: Empty viewstate, nothing to send.");
								} catch (RuntimeException e) {
									ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "CONF",
											"Error while getting survey data: " + ErrorMessages.forException(e));
								}
								downloadSurveyData(profile, surveyOnServer);
								if (localSurvey.wasTemp()) {
									surveyOnServer.copyWasTempAtributesFrom(localSurvey);
								}
								surveysByServerId.put(surveyOnServer.getServerID(), surveyOnServer);
							}
							break;
						default:
							// Any other choice leaves the local copy in the map and marks the
							// conflict as skipped.
							AppSession.getInstance().conflictSkipped = true;
							break;
						}
					}
				}

				AppSession.getInstance().syncingSurveyKey = null;

				// Save surveys changes
				inbox.setSurveys(surveysByServerId);
				persistInbox(profile);

				if (inbox.isQuotasSupport()) {
					publishProgress(new ProgressMessage().setTitle(s("sync_syncing_quotas")).setMessage(""));
					syncQuotas(profile);
				}

				// An inactive profile is unregistered from notifications and removed after its
				// final sync.
				if (!profile.getActive()) {
					MobiAuditApi.unregisterNotification(profile);
					profileStore.removeProfile(profile.getId());
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (profile.getActive()) {
					AppSession.getInstance().syncingSurveyKey = null;
					// Remote surveys not yet in the map are added as grayed, so they are visible
					// and downloaded on the next sync.
					markGrayedSurveys(profile, inbox, remoteInbox, surveysByServerId);
					handleSyncFailure(profile, e);
				}
			}
			// The sync log is uploaded again so errors logged during this profile are sent right
			// away.
			uploadSyncLog(profile, profile.getId());
		}
		// Released only after every profile has been processed.
		releaseWakeLock();
		return true;
	}

	/**
	 * Returns true when any remote survey has a location id not found among the local surveys; an
	 * empty remote list gives false.
	 */
	private boolean hasNewLocations(Survey[] surveysOnDevice, ArrayList<Survey> remoteSurveys) {
		HashSet<String> surveysOnDeviceLocids = new HashSet<>();
		for (Survey s : surveysOnDevice) {
			surveysOnDeviceLocids.add(s.getLocid());
		}

		for (int i = 0, c = remoteSurveys.size(); i < c; i++) {
			if (!surveysOnDeviceLocids.contains(remoteSurveys.get(i).getLocid())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Downloads a survey's location logo once. A relative path is prefixed with the profile URL,
	 * and the file name is a hash of the full URL, so an existing file means the logo is cached.
	 * Errors are ignored.
	 */
	private void downloadLocationLogo(Profile profile, String imageUrl) {
		try {
			// location logo
			if (imageUrl == null || imageUrl.trim().equals("")) {
				return; // no image
			}
			String locationLogoUri = imageUrl;
			if (!(locationLogoUri.startsWith("http://") || locationLogoUri.startsWith("https://"))) {
				locationLogoUri = profile.getUrl() + locationLogoUri;
			}
			String locationLogoFileName = SurveyFileStore.hashUrl(locationLogoUri);
			File f = new File(FileUtils.getStorageDir(), locationLogoFileName);
			boolean downloadRequired = !f.exists();

			if (downloadRequired) {
				MobiAuditApi.getThumbnailRequest(profile, locationLogoUri).downloadTo(true, locationLogoFileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads a proto form to its path, overwriting any old copy. When profiles are encrypted,
	 * the downloaded plain file is read back and rewritten in place through an encrypting stream.
	 * Returns false on a failed download or a failed rewrite.
	 */
	private boolean downloadProto(Profile profile, Proto proto) {
		HttpRequest req = MobiAuditApi.getProtoSurveyRequest(profile, proto.getProtoSurveyID(), proto.getGenerationVersion());

		String destPath = SurveyFileStore.buildProtoPath(profile, proto);
		req.setOverwrite(true);
		if (!req.downloadTo(true, destPath)) {
			return false;
		} else if (!BaseApplication.getInstance().isProfilesEncrypted()) {
			return true;
		}
		// the survey page reads the form decrypted when the profiles are encrypted
		File file = FileStore.getFile(true, destPath);
		try {
			byte[] plain = Files.readAllBytes(file.toPath());
			try (OutputStream out = EncryptedStreams.encryptStream(new FileOutputStream(file))) {
				out.write(plain);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Fetches an open survey's data and stores it as its view state, then refreshes attachments
	 * and the location logo and links the survey to the profile. Closed surveys are skipped; a
	 * missing reply throws a no-connection error.
	 */
	private void downloadSurveyData(Profile profile, Survey survey) throws Exception {
		if (survey.isClosed()) {
			return;
		}

		String response = MobiAuditApi.getSurveyXml(profile, survey.getServerID(), survey.getGenerationVersion());

		if (response == null) {
			throw new Exception("ERROR_NO_CONNECTION", HttpRequest.DEFAULT_CAUSE);
		}

		// generation 3
		if ("3".equals(survey.getGenerationVersion())) {
			// Generation 3 replies can carry a secondary view state after this marker; the text
			// before it is the main view state and the text after it, skipping the marker's 44
			// characters, is the secondary one.
			int s = response.indexOf("vsssb0b75eb7-82fe-4f2d-b05c-e466f3f12df0vsss");

			if (s >= 0) {

				SurveyFileStore.saveViewState(profile.getId(), survey.getId(), response.substring(0, s));
				SurveyFileStore.saveSecondaryViewState(profile.getId(), survey.getId(), response.substring(s + 44));
			} else {
				SurveyFileStore.saveViewState(profile.getId(), survey.getId(), response);
			}
		} else {
			SurveyFileStore.saveViewState(profile.getId(), survey.getId(), response);
		}

		// Fetching Attachments
		if (survey.getImageCount() > 0) {
			// A survey with no images has its stored attachments removed, so stale files do not
			// remain.
			downloadAttachments(profile, survey);
		} else {
			survey.setHasAttachments(false);
			removeAttachments(profile, survey);
		}

		// location logo
		downloadLocationLogo(profile, survey.getLocationLogoUnescaped());
		survey.setProfile(profile);
		survey.initLocationLogoLocalURL();

	}

	/**
	 * Fetches the profile's inbox and parses it as JSON into an Inbox. A null reply throws a
	 * no-connection error; an authentication failure throws one of three codes, blocked, forced
	 * password change or plain failure, which handleSyncFailure turns into messages and a lock
	 * screen.
	 */
	private Inbox fetchInbox(Profile profile) throws Exception {

		String xml = MobiAuditApi.getInbox(profile);

		if (xml == null) {
			throw new Exception("ERROR_NO_CONNECTION", HttpRequest.DEFAULT_CAUSE);
		} else if (xml.indexOf("authenticationFailure") > -1) {
			// For a forced password change on the active profile the activity's start callback is
			// run before throwing.
			if (xml.indexOf("AccountBlocked") > -1) {
				if (xml.contains("ForcePasswordChange")) {
					if (ProfileManager.getInstance().getActiveProfile() == profile && AppSession.getInstance().getActivity() != null) {
						AppSession.getInstance().getActivity().runStartCallback();
					}
					throw new Exception("ERROR_AUTHENTIVATION_FAILURE_CHANGE_PASSWORD");
				} else {
					throw new Exception("ERROR_AUTHENTIVATION_FAILURE_BLOCKED");
				}
			} else {
				throw new Exception("ERROR_AUTHENTIVATION_FAILURE");

			}
		}

		return new GsonBuilder().create().fromJson(xml, Inbox.class);
	}

	/**
	 * Looks up a localized string by key.
	 */
	private String s(String key) {
		return Localizer.getInstance().getString(key);
	}

	/**
	 * Logs an authorization failure, except for network errors, which are treated as a connection
	 * problem. Callers check isAuthException first, so the cast of the cause holds.
	 */
	private void logSyncException(Profile profile, Exception e) {
		AuthorizationException cause = (AuthorizationException) e.getCause();
		if (cause != null) {
			if (cause.type == AuthorizationException.TYPE_GENERAL_ERROR && cause.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
				return;
			}
		}
		ActivityLog.log(profile.getId(), "", "SYNC ERROR", ErrorMessages.forException(e));
	}

	/**
	 * Turns a profile's sync failure into user-facing errors. Authorization network errors become
	 * a connection message; other authorization errors on OAuth profiles lock the profile and open
	 * the lock screen when an activity exists. Message codes map to connection, wrong password,
	 * blocked or forced password change texts, and authentication codes also lock the profile.
	 */
	private void handleSyncFailure(Profile profile, Exception e) {
		if (profile != null) {
			ActivityLog.log(profile.getId(), "", "SYNC ERROR", ErrorMessages.forException(e));
		}
		String message = "";
		if (e instanceof RuntimeException) {
			if (e.getCause() != null && e.getCause() instanceof AuthorizationException) {
				AuthorizationException ex = (AuthorizationException) e.getCause();
				if (ex.type == AuthorizationException.TYPE_GENERAL_ERROR && ex.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
					// The network error is wrapped with the no-connection code, so it is reported
					// like any other lost connection.
					e = new Exception("ERROR_NO_CONNECTION", e);
					addError(profile, profile.getProfileStringSyncError());
					message = s("R.string.sync_sync_faild");
					message += " " + s("R.string.sync_unable_to_connect_to_server");
					message += " " + s("R.string.sync_try_again");
					addError(profile, message, e);
					return;
				} else {

					final Profile activeProfile = profileStore.getActiveProfile();
					// Both OAuth branches lock the profile; when no activity exists, they fall
					// through to the generic message below.
					if (profile.isOAuth() && profile == activeProfile) {
						if (AppSession.getInstance().getActivity() != null) {
							profile.setLocked(true);
							profile.setLockReason(Profile.LockReason.AUTH_ERROR);
							ProfileManager.getInstance().saveProfiles();
							if (AppSession.getInstance().getActivity() != null) {
								Intent intent = new Intent(AppSession.getInstance().getActivity(), LockScreen.class);
								intent.putExtra("EXTRA_FORCE_CHANGE_PASSWORD", true);
								AppSession.getInstance().getActivity().startActivityForResult(intent, MobiAudit.REQUEST_LOCK);
							}
							return;
						}
					} else if (profile.isOAuth()) {
						if (AppSession.getInstance().getActivity() != null) {
							profile.setLocked(true);
							profile.setLockReason(Profile.LockReason.AUTH_ERROR);
							ProfileManager.getInstance().saveProfiles();
							if (AppSession.getInstance().getActivity() != null) {
								Intent intent = new Intent(AppSession.getInstance().getActivity(), LockScreen.class);
								intent.putExtra("EXTRA_FORCE_CHANGE_PASSWORD", true);
								AppSession.getInstance().getActivity().startActivityForResult(intent, MobiAudit.REQUEST_LOCK);
							}
							return;
						}
					}
				}
			}
		}

		// The exception message carries the error code set by the throw sites in this class, such
		// as ERROR_NO_CONNECTION.
		if (e.getMessage() != null) {
			if (e.getMessage().equals("ERROR_NO_CONNECTION")) {
				addError(profile, profile.getProfileStringSyncError());
				message = s("R.string.sync_sync_faild");
				message += " " + s("R.string.sync_unable_to_connect_to_server");
				message += " " + s("R.string.sync_try_again");
			} else if (e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE") || e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE_BLOCKED") || e.getMessage().equals(
					"ERROR_AUTHENTIVATION_FAILURE_CHANGE_PASSWORD")) {
				addError(profile, profile.getProfileStringSyncError());
				message = s("R.string.sync_sync_faild") + " ";
				if (e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE_BLOCKED")) {
					message += s("ma_message_account_blocked");
				} else if (e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE_CHANGE_PASSWORD")) {
					message += s("ma_message_force_password_change");
				} else {
					message += s("R.string.sync_wrong_password");
				}
				addError(profile, message, e);
				if (AppSession.getInstance().getActivity() != null) {
					profile.setLocked(true);
					// A forced password change gets its own lock reason; the other authentication
					// codes use AUTH_ERROR.
					profile.setLockReason(e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE_CHANGE_PASSWORD") ? Profile.LockReason.FORCE_PASSWORD_CHANGE : Profile.LockReason.AUTH_ERROR);
					ProfileManager.getInstance().saveProfiles();
					if (AppSession.getInstance().getActivity() != null) {
						Intent intent = new Intent(AppSession.getInstance().getActivity(), LockScreen.class);
						intent.putExtra("EXTRA_FORCE_CHANGE_PASSWORD", true);
						AppSession.getInstance().getActivity().startActivityForResult(intent, MobiAudit.REQUEST_LOCK);
					}
				}
				return;
			} else {
				addError(profile, profile.getProfileStringSyncError());
				message = s("R.string.sync_sync_faild");
			}
		} else {
			e.printStackTrace();
			addError(profile, profile.getProfileStringSyncError());
			message = s("R.string.sync_sync_faild");
		}
		addError(profile, message, e);
	}

	/**
	 * After a failed profile sync, adds every remote survey not yet in the working map as grayed
	 * and saves the inbox, so it appears now and is downloaded next time. Does nothing if the
	 * remote inbox was never fetched.
	 */
	private void markGrayedSurveys(Profile profile, Inbox inbox, Inbox remoteInbox, HashMap<String, Survey> surveysMap) {
		if (remoteInbox == null) {
			return;
		}
		if (surveysMap == null) {
			surveysMap = inbox.getSurveysByServerSurveyId();
		}
		Set<String> ids = remoteInbox.getSurveyServerIds();
		// Only server ids missing from the map are added, so surveys already handled in this pass
		// are kept.
		ids.removeAll(surveysMap.keySet());
		HashMap<String, Survey> localSurveys = remoteInbox.getSurveysByServerSurveyId();
		for (String id : ids.toArray(new String[0])) {
			Survey survey = localSurveys.get(id);
			survey.grayed = true;
			surveysMap.put(id, survey);
		}
		inbox.setSurveys(surveysMap);
		persistInbox(profile);
	}

	/**
	 * Records that the media server rejected an attachment and throws with the rejection source
	 * appended, which aborts the survey's post.
	 */
	private void rejectAttachment(Profile profile, Survey localSurvey, String source) throws Exception {
		addError(profile, profile.getProfileStringSyncError());
		addError(profile, String.format(s("ma_sync_error_attachment_rejected"), localSurvey.getId(), localSurvey.getEscapedName(), localSurvey.getEscapedLocation()));
		throw new Exception("ERROR_MEDIA_HUB_ATTACHMENT_REJECTED " + source);
	}

	/**
	 * Generic erasure makes the cast unchecked, so any Throwable is rethrown unchanged without a
	 * throws clause; the RuntimeException return type lets callers write throw sneakyThrow(x).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable x) throws T {
		throw (T)x;
	}

	/**
	 * Counts resource steps for the "n of total" progress message; its strings are looked up when
	 * it is created.
	 */
	class ProgressCounter {
		int total = 0;
		int done = 0;
		String title = s("R.string.sync_getting_resource_data");
		String format = s("R.string.sync_n_of_n");

		public ProgressCounter(int total) {
			this.total = total;
		}

		public void step() {
			// Shows the one-based step number before incrementing. Example: total 5 and done 0
			// shows step 1 of 5. The zero progress and max clear the byte bar.
			publishProgress(new ProgressMessage().setTitle(title).setMessage(String.format(format, done + 1, total)).setProgress(0L).setMax(0L));
			done++;
		}
	}

	/**
	 * True only for a runtime exception wrapping an AuthorizationException, which is how
	 * authorization failures reach this class.
	 */
	private boolean isAuthException(Exception e) {
		return e instanceof RuntimeException && e.getCause() != null && e.getCause() instanceof AuthorizationException;
	}
}
