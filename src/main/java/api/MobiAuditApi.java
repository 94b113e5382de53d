/*
 * Wraps each server call the app makes during sync: form and OAuth login, inbox and quota fetches,
 * the survey lifecycle (accept, decline, complete, delete, history events), attachment upload,
 * download and delete, dataset updates, device telemetry and push registration. Each method builds
 * its own HttpRequest, and across calls state is carried by the profile's cookie store. A reply is
 * judged in one of three ways: an exact string match, a status field parsed from JSON or XML, or
 * the raw body handed back for the caller to interpret. The two login methods that take a
 * CookieStore throw typed exceptions instead of returning false, so callers can tell a transport
 * failure from a rejected login.
 */
package api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.InboxAPIAttachment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.sync.EmptyFileException;
import com.cylara.mobiaudit.sync.dao.MHUploadAttachmentResponse;
import com.cylara.mobiaudit.sync.dao.UploadAttachmentResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.google.gson.reflect.TypeToken;
import progress.ByteProgressListener;
import org.apache.http.client.CookieStore;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

import httperrors.HttpStatusException;
import httperrors.LoginFailedException;
import httperrors.ResponseException;
import util.HttpRequest;
import util.FileStore;
import util.RequestUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

/**
 * Static wrappers for the server's endpoints, all rooted at profile.getUrl(). Most methods send
 * the profile's username and password as a form body, attach the profile's cookie store and call
 * HttpAuth.authorize. Methods that return an HttpRequest leave execution to the caller.
 */
public class MobiAuditApi {
	/**
	 * JSON request for the mailbox attachment dataset. Its single %s becomes the SurveyInstanceIDs
	 * value, which getInboxAttachments fills before form-encoding the whole string.
	 */
	private static String attachmentsRequestTemplate = "{\"action\":\"getdata\",\"dataset\":{\"datasetname\":\"/Apps/SM/Mailbox/MailboxApiGetSurveysAttachments\",\"DataCacheDurationInSeconds\":\"1\",\"schemacompression\":{\"removedefaults\":true,\"blankrowsetremoveschemadata\":false},\"datafieldproperties\":{\"columns\":[]},\"dataformat\":\"json\"},\"parameters\":[{\"name\":\"SecurityObjectUserID\",\"value\":null},{\"name\":\"SurveyInstanceIDs\",\"value\":\"%s\"},{\"name\":\"MiscSettings\",\"value\":null}]}";
	/**
	 * URL of the dataset endpoint, where %s takes profile.getUrl(). uploadDatasetChanges builds
	 * the same path inline instead of reusing this.
	 */
	private static String attachmentsUrlFormat = "%s/mobiaudit/getDataSet.asp?compressed=true&utfnobom=true";

	/**
	 * Posts a geotracking payload and returns true only when the body is exactly "ok". A null
	 * reply, an error page, or "ok" with surrounding whitespace all give false.
	 */
	public static boolean sendGeoTracking(Profile profile, String data) {
		HttpRequest request = new HttpRequest();
		request.setCookieStore(profile.getCookieStore());
		request.setUrl(String.format(Locale.US, "%s/mobiaudit/GeoTracking.asp", profile.getUrl()));
		request.setBody(String.format(Locale.US, "username=%s&password=%s&data=%s&usesession=true&keepalive=true", 
		RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword()), RequestUtil.encode(data)));
		HttpAuth.authorize(request, profile);
		String result = request.execute();
		return "ok".equals(result);
	}

	/**
	 * Marks a survey as completed on the server and returns whether the XML-style reply confirmed
	 * it. Any failure is also written to the activity log.
	 */
	public static boolean sendSurveyCompleted(Survey survey) {
		Profile profile = survey.getProfile();
		String url = String.format(Locale.US, "%s/mobiaudit/SurveySendCompleted.asp", profile.getUrl());

		String body = String.format(Locale.US, "username=%s&password=%s&SurveyInstanceID=%s&keepalive=true&usesession=true",
				RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword()), survey.getServerID());

		HttpRequest request = new HttpRequest();
		request.setCookieStore(profile.getCookieStore());
		request.setUrl(url);
		request.setBody(body);
		HttpAuth.authorize(request, profile);
		String submitResult = request.execute();
		// Success needs three things: the reply starts with the ok Response tag, it has no error
		// stat, and it has no Error element. A reply that opens with stat="ok" but later holds an
		// Error element still counts as a failure.
		boolean success = submitResult != null && submitResult.startsWith("<Response stat=\"ok\" confirmation=\"") && !submitResult.contains("stat=\"error\"") && !submitResult.contains("<Error>");

		if (!success) {
			// When the body is null, the log records the HTTP status code instead. Logging errors
			// are printed and swallowed, so they cannot change the returned result.
			try {
				ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), 
					"ERROR SUBM", "Sync error on submit. Resp: " + (submitResult == null ? request.getStatusCode() : submitResult));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * Removes this device's push registration and returns the raw reply, or whatever execute
	 * yields, with no interpretation.
	 */
	public static String unregisterNotification(Profile profile) {
		HttpRequest request = new HttpRequest();
		request.setCookieStore(profile.getCookieStore());
		request.setUrl(String.format(Locale.US, "%s/mobiaudit/UnregisterNotification.asp", profile.getUrl()));
		request.setBody(String.format(Locale.US,
				"username=%s&password=%s&application=1001&usesession=true&keepalive=true",
				RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword())));
		HttpAuth.authorize(request, profile);
		return request.execute();
	}

	/**
	 * Runs in two phases. A token request returns the upload URL and form data, then the file is
	 * posted to that URL in chunks. A server-reported error stops the upload and is returned as
	 * the response. An error that can't be read gives null, and a JsonSyntaxException failure is thrown as
	 * UploadException.
	 */
	public static MHUploadAttachmentResponse uploadAttachment(Profile profile, String instanceId, String questionId, 
		boolean useBackup, String path, String name, String mimeType, boolean silentAudioRecording) throws IOException, UploadException {
		// Resolves the local file first. The token request below is still sent even if the file
		// later proves to be empty.
		File file = FileStore.prepareFile(useBackup, path);
		String tokenUrl = String.format(Locale.US, "%s/mobiaudit/UploadAttachmentToMediaHub.asp", profile.getUrl());
		String tokenBody = String.format(Locale.US,
				"username=%s&password=%s&InstanceID=%s&output=uploadJson&QuestionID=%s&usesession=true",
				RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword()), RequestUtil
						.encode(instanceId), RequestUtil.encode(questionId));

		HttpRequest tokenRequest = new HttpRequest();
		tokenRequest.setCookieStore(profile.getCookieStore());
		tokenRequest.setUrl(tokenUrl);
		tokenRequest.setBody(tokenBody);
		HttpAuth.authorize(tokenRequest, profile);

		String tokenJson = tokenRequest.execute();
		// The token reply supplies the upload URL and the uploadProperties form value, and every
		// chunk repeats that value.
		UploadAttachmentResponse tokenResponse = new Gson().fromJson(tokenJson, UploadAttachmentResponse.class);

		String fileName = name;

		// Names longer than 70 characters are shortened with "..." while keeping the extension
		if (name.length() > 70) {
			int lastDot = name.lastIndexOf('.');
			String extension = lastDot > 0 ? name.substring(name.lastIndexOf('.')) : "";
			// Example: an 80-character name ending in ".jpg" has lastDot 76, so maxBase is 70 - 3
			// - 4 = 63. The result is 63 base characters, then "...", then ".jpg", 70 in all. With
			// no dot, or only a leading dot, the extension is empty and 67 base characters are
			// kept.
			int maxBase = 70 - 3 - extension.length();
			String baseName = lastDot > 0 ? name.substring(0, lastDot) : name;
			name = baseName.length() > maxBase ? baseName.substring(0, maxBase) : baseName;
			fileName = name + "..." + extension;
		}

		// The finally block closes this stream on every exit path, including the
		// EmptyFileException and the early returns on a server error.
		FileInputStream fis = new FileInputStream(file);
		try {
			long fileSize = file.length();
			// A zero-length file is rejected before any chunk is posted, so chunkCount below is at
			// least 1.
			if (fileSize <= 0)
				throw new EmptyFileException("Empty file: " + path);

			// The file is sent in chunks of 2 MB
			int chunkSize = 1024 * 1024 * 2;
			byte[] buffer = new byte[chunkSize];

			int count;
			long chunkNumber = 0;
			// Ceiling division: a 5 MB file (5,242,880 bytes) gives 2 full chunks plus a
			// 1,048,576-byte remainder. So chunkCount is 3 and the chunks are numbered 0 to 2.
			long chunkCount = fileSize / chunkSize;
			if (fileSize % chunkSize > 0)
				chunkCount++;

			String result = null;
			// A single request object posts every chunk to the URL from the token reply. Unlike
			// the token request, it gets no cookie store and no HttpAuth.authorize call.
			HttpRequest uploader = new HttpRequest();
			uploader.setUrl(tokenResponse.getUploadUrl());
			while ((count = fis.read(buffer, 0, buffer.length)) > -1) {
				// On a short read, the buffer is trimmed to the bytes actually read, so the final
				// chunk carries no leftover bytes from the previous one.
				if (count < chunkSize)
					buffer = Arrays.copyOfRange(buffer, 0, count);

				MultipartEntity multipartEntity = new MultipartEntity();
				multipartEntity.addPart("name", new StringBody(fileName, Charset.forName("UTF8")));
				multipartEntity.addPart("outputAttachmentId", new StringBody("1"));
				multipartEntity.addPart("instanceID", new StringBody(instanceId));
				multipartEntity.addPart("uploadProperties", new StringBody(tokenResponse.getFormData()
						.get("uploadProperties"), Charset.forName("ASCII")));

				multipartEntity.addPart("outputFormat", new StringBody("json"));
				multipartEntity.addPart("file", new ByteArrayBody(buffer, fileName));

				multipartEntity.addPart("chunk", new StringBody(Long.toString(chunkNumber)));
				multipartEntity.addPart("chunks", new StringBody(Long.toString(chunkCount)));
				multipartEntity.addPart("processErrorsOnServer", new StringBody("1"));

				// Headers are reset and retries disabled on each pass, so a failed chunk is not
				// resent automatically.
				uploader.setRequestHeaders(null);
				uploader.setRetryCount(0);
				// Only the final chunk (chunkNumber == chunkCount - 1) gets the longer 150000
				// timeout. It is cleared right after that post, so the request object does not
				// keep it.
				boolean last = chunkCount - chunkNumber == 1;
				if (last) {
					uploader.setTimeout(150000);
				}
				result = uploader.postMultipart(multipartEntity);
				UploadException re = null;
				boolean errorInResponse = false;
				if(last) {
					uploader.clearTimeout();
				}
				try {
					Gson mapper = new Gson();
					// A non-200 status with an error body ends the upload on this chunk. The
					// parsed response is returned if it names an error, otherwise null.
					if (uploader.getStatusCode() != 200 && uploader.getErrorBody() != null) {
						MHUploadAttachmentResponse err = mapper.fromJson(uploader.getErrorBody(), MHUploadAttachmentResponse.class);
						if (err.getError() != null) {
							return err;
						}
						return null;
					} else if (!"".equals(result)) {
						MHUploadAttachmentResponse err = mapper.fromJson(result, MHUploadAttachmentResponse.class);
						if (err.getError() != null) {
							return err;
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
					// Only a JsonSyntaxException is wrapped in UploadException, along with the raw error body or
					// result. Any other exception makes the method return null.
					if (e instanceof JsonSyntaxException) {
						if (uploader.getStatusCode() != 200 && uploader.getErrorBody() != null) {
							re = new UploadException(uploader.getErrorBody(), (JsonSyntaxException) e);
						} else {
							re = new UploadException(result, (JsonSyntaxException) e);
						} 
					} else {
						re = null;
					}
					errorInResponse = true;
				}

				// A parsing failure stops the upload here, and no further chunks are sent.
				if (errorInResponse) {
					if (re != null) {
						throw re;
					} else {
						return null;
					}
				}
				// chunkNumber advances only after a chunk's reply passes the checks, so the chunk
				// field counts 0, 1, 2 in step with the reads.
				chunkNumber++;
			}

			// Returns the last chunk's reply parsed as the response. Earlier replies were only
			// inspected for errors.
			return new Gson().fromJson(result, MHUploadAttachmentResponse.class);
		} finally {
			fis.close();
		}
	}

	/**
	 * Accepts an assigned survey. Returns true only for a reply that matches the accepted JSON
	 * character for character, spacing included, so the same JSON with other whitespace or key
	 * order reads as false.
	 */
	public static boolean acceptSurvey(Survey survey) {
		Profile profile = survey.getProfile();
		HttpRequest request = new HttpRequest();
		request.setCookieStore(profile.getCookieStore());
		request.setUrl(String.format(Locale.US, "%s/mobiaudit/SurveyAccept.asp", profile.getUrl()));
		request.setBody(String.format(Locale.US,
				"username=%s&password=%s&SurveyInstanceID=%s&mode=iframe&confirmed=1&keepalive=true&usesession=true",
				RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword()), RequestUtil.encode(survey.getServerID())));
		HttpAuth.authorize(request, profile);
		String result = request.execute();
		return result != null && result
				.equals("{ \"status\": \"accepted\", \"message\": \"\" }");
	}

	/**
	 * Records a history event for a survey instance and returns the raw reply. Every parameter is
	 * URL-encoded, including the two integer parameters, which are passed as strings.
	 */
	public static String addHistoryEvent(Profile profile, String id, String eventType,
		String description, String int1, String int2) {
		String url = String.format(Locale.US, "%s/mobiaudit/addHistoryEvent.asp", profile.getUrl());

		String urlBody = String.format(Locale.US, "username=%s&password=%s&SurveyInstanceID=%s&eventType=%s&description=%s&intParam1=%s&intParam2=%s&usesession=true&keepalive=true",
				RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword()), RequestUtil.encode(id), RequestUtil.encode(eventType), RequestUtil.encode(description), RequestUtil.encode(int1), RequestUtil.encode(int2));

		HttpRequest request = new HttpRequest();
		request.setCookieStore(profile.getCookieStore());
		request.setUrl(url);
		request.setBody(urlBody);
		HttpAuth.authorize(request, profile);
		return request.execute();
	}

	/**
	 * Form login against loginProcess.asp, which uses the login field instead of username. Unlike
	 * most calls here, it sets no cookie store on the request. Returns true only for a JSON reply
	 * whose status is lowercase "ok".
	 */
	public static boolean login(Profile profile) {
		HttpRequest request = new HttpRequest();
		request.setUrl(String.format(Locale.US, "%s/loginProcess.asp", profile.getUrl()));
		request.setBody(String.format(Locale.US, "login=%s&password=%s&mode=service",
				RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword())));
		HttpAuth.authorize(request, profile);
		String result = request.execute();
		if(result != null && !result.equals("")) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				// The constructor throws on non-JSON and getString throws when status is missing.
				// Both are caught and reported as false, the same as a null or empty reply.
				String status = jsonObject.getString("status");
				return "ok".equals(status);
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Builds, but does not send, the request that uploads a survey's XML as the matrix field along
	 * with the rid. The state field is "1" for MediaHub surveys and "0" otherwise.
	 */
	public static HttpRequest addSurveyRequest(Profile profile, String xml, String rid, boolean isMediaHubSurvey) {
		HttpRequest request = new HttpRequest();
		request.setCookieStore(profile.getCookieStore());
		request.setUrl(String.format(Locale.US, "%s/mobiaudit/addSurvey.asp", profile.getUrl()));
		request.setBody(String.format(Locale.US, "matrix=%s&username=%s&password=%s&rid=%s&state=%s&usesession=true",
				RequestUtil.encode(xml), RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword()), RequestUtil.encode(rid), isMediaHubSurvey ? "1" : "0"));
		HttpAuth.authorize(request, profile);
		return request;
	}

	/**
	 * Declines a survey, sending the reason held in survey.declineReason. As in acceptSurvey,
	 * success is an exact string match on the whole reply.
	 */
	public static boolean declineSurvey(Survey survey) {
		Profile profile = survey.getProfile();
		HttpRequest request = new HttpRequest();
		request.setCookieStore(profile.getCookieStore());
		request.setUrl(String.format(Locale.US, "%s/mobiaudit/SurveyDecline.asp", profile.getUrl()));
		request.setBody(String
				.format(Locale.US,
						"username=%s&password=%s&SurveyInstanceID=%s&DeclineReason=%s&mode=iframe&confirmed=1&keepalive=true&usesession=true",
						RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword()), 
						RequestUtil.encode(survey.getServerID()), RequestUtil.encode(survey.declineReason)));
		HttpAuth.authorize(request, profile);
		String result = request.execute();
		return result != null && result.equals("{ \"status\": \"ok\", \"message\": \"Survey Declined.\" }");
	}

	/**
	 * Deletes an attachment by image ID and returns the raw reply for the caller to check.
	 */
	public static String deleteAttachment(Profile profile, String imageId) {
		HttpRequest request = new HttpRequest();
		String url = String.format(Locale.US, "%s/mobiaudit/DeleteAttachment.asp", profile.getUrl());
		String body = String.format(Locale.US, "username=%s&password=%s&ImageID=%s&keepalive=true&usesession=true",
				RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword()), RequestUtil.encode(imageId));
		request.setCookieStore(profile.getCookieStore());
		HttpAuth.authorize(request, profile);
		return request.setUrl(url).setBody(body).execute();
	}

	/**
	 * Deletes a survey instance. Returns true only when the reply's stat value, read by
	 * RequestUtil.extractValue, is "ok".
	 */
	public static boolean deleteSurvey(Profile profile, String instanceId) {
		HttpRequest request = new HttpRequest();
		request.setCookieStore(profile.getCookieStore());
		request.setUrl(String.format(Locale.US, "%s/mobiaudit/deleteSurvey.asp", profile.getUrl()));
		request.setBody(String.format(Locale.US,
				"username=%s&password=%s&instanceid=%s&usesession=true",
				RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword()), RequestUtil.encode(instanceId)));
		HttpAuth.authorize(request, profile);
		String result = request.execute();
		return result != null && "ok".equals(RequestUtil.extractValue(result, "stat"));
	}

	/**
	 * ImageType is "E" followed by the size, so size 400 becomes "E400". Everything travels in the
	 * query string and no body is set.
	 */
	public static HttpRequest getImageRequest(Profile profile, String attachmentId, String password, int size) {
		HttpRequest request = new HttpRequest();
		request.setCookieStore(profile.getCookieStore());

		String url = String.format(Locale.US, "%s/mobiaudit/Proxy.asp?proxyCommand=getimage&ID=%s&ImageType=E%s&password=%s",
				profile.getUrl(), RequestUtil.encode(attachmentId), Integer.toString(size), RequestUtil.encode(password));

		HttpAuth.authorize(request, profile);
		request.setUrl(url);
		return request;
	}

	/**
	 * Builds a request for an attachment's audio from the same proxy URL that getAttachmentUrl
	 * produces. The ID and password travel in that URL, and no body is set.
	 */
	public static HttpRequest getAudioRequest(Profile profile, String attachmentId, String password) {
		HttpRequest request = new HttpRequest();
		request.setCookieStore(profile.getCookieStore());

		String url = getAttachmentUrl(profile, attachmentId, password);
		request.setUrl(url);

		HttpAuth.authorize(request, profile);
		return request;
	}

	/**
	 * Builds a request for a prototype survey. The instance ID goes in the query string as
	 * protoid, while the credentials and format flags go in the body.
	 */
	public static HttpRequest getProtoSurveyRequest(Profile profile, String instanceId, String genVersion) {
		HttpRequest request = new HttpRequest();
		request.setCookieStore(profile.getCookieStore());
		request.setUrl(String.format(Locale.US, "%s/mobiaudit/GetProtoSurvey.asp?protoid=%s", profile.getUrl(), RequestUtil.encode(instanceId)));
		request.setBody(String
				.format(Locale.US,
						"username=%s&password=%s&newskips=true&jsonrules=true&newGlobalizationFormat=true&genVersion=%s&compressed=true&utfnobom=true&keepalive=true&usesession=true",
						RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword()), genVersion));

		HttpAuth.authorize(request, profile);
		return request;
	}

	/**
	 * Downloads a resource file into local storage, passes progress to listener, and returns the
	 * result of downloadTo.
	 */
	public static boolean downloadResource(Profile profile, Resource resource, ByteProgressListener listener) {
		HttpRequest request = new HttpRequest();
		request.setCookieStore(profile.getCookieStore());
		request.setProgressListener(listener);
		request.setUrl(String.format(Locale.US, "%s/%s", profile.getUrl(), resource.getDownloadPath()));
		HttpAuth.authorize(request, profile);
		String absoluteFile = resource.getFilename();
		// downloadTo is given the path with the storage prefix cut off. With storage
		// "/data/app/files/" and filename "/data/app/files/res/logo.png", it receives
		// "res/logo.png". The filename has to begin with the storage path for this cut to be
		// correct.
		String fileName = absoluteFile.substring(BaseApplication.getStoragePath().length(), absoluteFile.length());
		request.setUseCache(false);
		return request.downloadTo(true, fileName);
	}

	/**
	 * Fetches a survey's XML and returns the raw body. Unlike getProtoSurveyRequest, it executes
	 * the request itself, and it also asks for the V3 summary.
	 */
	public static String getSurveyXml(Profile profile, String instanceId, String genVersion) {
		String url = String.format(Locale.US, "%s/mobiaudit/GetSurveyXML.asp?SurveyInstanceID=%s", profile.getUrl(), RequestUtil.encode(instanceId));

		String body = String
				.format(Locale.US,
						"username=%s&password=%s&newskips=true&jsonrules=true&genVersion=%s&includeV3summary=true&compressed=true&utfnobom=true&keepalive=true&usesession=true",
						RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword()), genVersion);

		HttpRequest request = new HttpRequest();
		request.setCookieStore(profile.getCookieStore());
		HttpAuth.authorize(request, profile);
		return request.setUrl(url).setBody(body).execute();
	}

	/**
	 * Builds a request for a server-rendered thumbnail of imageUrl. The same 160 is sent as both W
	 * and H, so the requested size is square.
	 */
	public static HttpRequest getThumbnailRequest(Profile profile, String imageUrl) {
		HttpRequest request = new HttpRequest();
		request.setCookieStore(profile.getCookieStore());
		String url = String.format(Locale.US, "%s/mobiaudit/GetThumbnail.asp", profile.getUrl());

		int thumbSize = 160;
		String body = String.format(Locale.US,
				"username=%s&password=%s&URL=%s&W=%d&H=%d&usesession=true",
				RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword()), RequestUtil.encode(imageUrl), thumbSize, thumbSize);

		request.setBody(body);
		request.setUrl(url);

		HttpAuth.authorize(request, profile);
		return request;
	}

	/**
	 * Only formats a string; no request is made and nothing is authorized. The ID and password are
	 * URL-encoded into the query string.
	 */
	public static String getAttachmentUrl(Profile profile, String attachmentId, String password) {
		return String.format(Locale.US, "%s/mobiaudit/Proxy.asp?proxyCommand=getattachment&ID=%s&password=%s", 
			profile.getUrl(), RequestUtil.encode(attachmentId), RequestUtil.encode(password));
	}

	/**
	 * Fetches attachment metadata for a set of mailbox surveys. mailIdsJson is URL-encoded once
	 * into the template's SurveyInstanceIDs value, then the whole JSON is encoded again as the
	 * post field. Returns null only when ISO-8859-1 encoding fails; an unexpected reply shape
	 * throws from the parse chain instead.
	 */
	public static List<InboxAPIAttachment> getInboxAttachments(Profile profile, String mailIdsJson) {
		String url = String.format(Locale.US, attachmentsUrlFormat, profile.getUrl());

		String req = String.format(Locale.US, attachmentsRequestTemplate, RequestUtil.encode(mailIdsJson));

		try {
			req = "post=" + URLEncoder.encode(req, "ISO-8859-1");
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		HttpRequest request = new HttpRequest();
		request.setCookieStore(profile.getCookieStore());
		HttpAuth.authorize(request, profile);
		String result = request.setUrl(url).setBody(req).execute();
		// Expects a JSON object whose dataset.data holds an array of attachment rows. A null reply
		// or a missing key makes this chain throw an unchecked exception to the caller.
		JsonElement responseJson = new JsonParser().parse(result).getAsJsonObject().getAsJsonObject("dataset").getAsJsonArray("data");
		Type t = new TypeToken<ArrayList<InboxAPIAttachment>>(){}.getType();
		return new Gson().fromJson(responseJson, t);
	}

	/**
	 * Fetches the inbox as JSON. Each call also reports the device make, model, OS version, build
	 * fingerprint, app version and the app's traffic counters.
	 */
	@SuppressLint("NewApi")
	public static String getInbox(Profile profile) {
		HttpRequest request = new HttpRequest();
		request.setUrl(String.format(Locale.US, "%s/mobiaudit/GetInbox.asp", profile.getUrl()));

		// The profile's cookie store is set to null and then read back, so this call does not
		// reuse the store object that earlier calls used.
		profile.setCookieStore(null);
		request.setCookieStore(profile.getCookieStore());
		HttpAuth.authorize(request, profile);

		// If the package lookup fails, the version is sent as an empty string and the error is
		// only printed.
		String appVersionString = "";
		try {
			Context ctx = BaseApplication.getAppContext();
			PackageManager manager = ctx.getPackageManager();
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			appVersionString = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		int versionCode = BaseApplication.getVersionCode();

		// These are per-UID byte totals, sent as appRxBytes and appTxBytes. On devices without
		// per-UID stats Android returns TrafficStats.UNSUPPORTED, and that value is sent
		// unchanged.
		long totalRxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
		long totalTxBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());
		String deviceOs = Build.VERSION.RELEASE;
		// The OS version is capped at 10 characters, so "11.0.0-r123" is sent as "11.0.0-r12". A
		// null RELEASE passes through to encode unchanged.
		if (deviceOs != null && deviceOs.length() > 10) {
			deviceOs = deviceOs.substring(0, 10);
		}

		String body = String
				.format(Locale.US,
						"username=%s&password=%s&format=json&showcert=1&showacc=1&deviceOs=Android&deviceManufacturer=%s&deviceModel=%s&deviceOSVersion=%s&deviceFingerPrint=%s&isFirstSync=%s&appRxBytes=%d&appTxBytes=%d&version=%s&versionInt=%d&UTCdates=true&stripTagsInTitles=true&compressed=true&utfnobom=true&keepalive=true&usesession=true&osm=1",
						RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword()), RequestUtil.encode(Build.MANUFACTURER),
						RequestUtil.encode(Build.MODEL), RequestUtil.encode(deviceOs), RequestUtil.encode(Build.FINGERPRINT),
						RequestUtil.encode(profile.isFirstSync ? "true" : "false"), totalRxBytes, totalTxBytes, RequestUtil.encode(appVersionString), versionCode);
		request.setBody(body);
		return request.execute();
	}
	
	
	/**
	 * Passes null for the cookie store, so getMspListWithCookies falls back to the profile's own
	 * store.
	 */
	public static String getMspList(Profile profile) {
		return getMspListWithCookies(profile, null);
	}
	
	
	/**
	 * Requests the MSP list from the aggregator service. A non-null cs replaces the profile's
	 * cookie store on this request only.
	 */
	public static String getMspListWithCookies(Profile profile, CookieStore cs) {
		HttpRequest request = new HttpRequest();
		request.setCookieStore(cs != null ? cs : profile.getCookieStore());
		String url = String.format(Locale.US, "%s/mystservices/service.asp?action=maj.aggregator.mobiaudit.msplist.get", profile.getUrl());
		
		String body = String.format(Locale.US, "username=%s&password=%s&keepalive=true&usesession=true",
				RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword()));
		
		request.setUrl(url);
		request.setBody(body);
		HttpAuth.authorize(request, profile);
		return request.execute();
	}

	/**
	 * Sends the app's version name and version code to the onboarding endpoint and returns the raw
	 * reply.
	 */
	public static String onboard(Profile profile) {
		String versionName = BaseApplication.getVersionName();
		int versionCode = BaseApplication.getVersionCode();

		HttpRequest request = new HttpRequest();
		request.setCookieStore(profile.getCookieStore());
		String url = String.format(Locale.US, "%s/mobiaudit/Onboarding.asp", profile.getUrl());

		String body = String.format(Locale.US, "username=%s&password=%s&version=%s&versionInt=%d&keepalive=true&usesession=true",
				RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword()), RequestUtil.encode(versionName), versionCode);

		request.setBody(body);
		request.setUrl(url);
		HttpAuth.authorize(request, profile);
		return request.execute();
	}

	public static String getQuotas(Profile profile, String token) {
		HttpRequest request = new HttpRequest();
		// Everything goes in the query string and no body is set. The t parameter is appended only
		// when token is not null; for example, token "abc" adds "&t=abc".
		String url = String.format(Locale.US, "%s/mobiaudit/GetQuotas.asp?usesession=true&keepalive=true", profile.getUrl()) + (token != null ? "&t=" + RequestUtil.encode(token) : "");
		request.setUrl(url);
		request.setCookieStore(profile.getCookieStore());

		HttpAuth.authorize(request, profile);
		return request.execute();
	}

	/**
	 * Logs in with explicit credentials and the given cookie store, with no Profile and no
	 * HttpAuth.authorize call. Returns normally only when the JSON status is lowercase "ok".
	 */
	public static void loginWithCredentials(String username, String password, String url, CookieStore cs)
			throws ResponseException, HttpStatusException, LoginFailedException {
		HttpRequest request = new HttpRequest();
		request.setCookieStore(cs);
		request.setUrl(String.format(Locale.US, "%s/loginProcess.asp", url));
		request.setBody(String.format(Locale.US, "login=%s&password=%s&mode=service",
				RequestUtil.encode(username), RequestUtil.encode(password)));
		String result = request.execute();
		// A null or empty body is treated as a transport failure and reported with the HTTP status
		// code and message.
		if (result == null || result.equals("")) {
			throw new HttpStatusException(request.getStatusCode(), request.getStatusMessage());
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			if (!"ok".equals(status)) {
				throw new LoginFailedException(status, result);
			}
		} catch (LoginFailedException ex) {
			throw ex;
		} catch (Exception e) {
			throw new ResponseException(result);
		}
	}

	/**
	 * Logs in with the profile's OAuth token, sent in the X-SM-AuthorizationToken header with an
	 * empty body, and uses cs as the request's cookie store.
	 */
	public static void oauthLogin(Profile profile, CookieStore cs)
			throws ResponseException, HttpStatusException, LoginFailedException {
		String authToken = HttpAuth.getAuthToken(profile.getId());
		HttpRequest request = new HttpRequest();
		request.setCookieStore(cs);
		request.setUrl(String.format(Locale.US, "%s/auth/OAuth/Service.asp", profile.getUrl()));
		request.setHeader("X-SM-AuthorizationToken", authToken);
		request.setBody("");
		String result = request.execute();
		if (result == null || result.equals("")) {
			throw new HttpStatusException(request.getStatusCode(), request.getStatusMessage());
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			// Unlike loginWithCredentials, success here needs an uppercase "OK". The exception
			// handling follows the same order for the same reasons.
			if (!"OK".equals(status)) {
				throw new LoginFailedException(status, result);
			}
		} catch (LoginFailedException ex) {
			throw ex;
		} catch (Exception e) {
			throw new ResponseException(result);
		}
	}

	/**
	 * Builds a survey post whose body is data exactly as given; this method adds no credentials.
	 * The caller executes the request.
	 */
	public static HttpRequest postSurvey(Profile profile, String data) {
		HttpRequest request = new HttpRequest();
		String url = String.format(Locale.US, "%s/mobiaudit/SurveyPost.asp", profile.getUrl());
		request.setBody(data);
		request.setUrl(url);
		request.setCookieStore(profile.getCookieStore());
		HttpAuth.authorize(request, profile);
		return request;
	}

	/**
	 * Sends changed rows of a raw dataset and returns true when the server's first result row has
	 * Status "OK". A reply that cannot be read is logged and rethrown as RuntimeException, so
	 * callers get an unchecked exception, not false.
	 */
	public static boolean uploadDatasetChanges(Profile profile, String identityAlias, String datasetGuid, int syncTypeId, String columnIds, String dataString) {		

		HttpRequest request = new HttpRequest();

		String url = String.format(Locale.US, "%s/mobiaudit/getDataSet.asp?compressed=true&utfnobom=true", profile.getUrl());

		// When an identity alias is given, it becomes the first query parameter; otherwise the
		// plain dataset URL is kept.
		if (identityAlias != null) {
			url = String.format(Locale.US, "%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true", profile.getUrl(), identityAlias);
		}

		String template = "{\"action\":\"getdata\",\"dataset\":{ \"datasetname\" : \"/Apps/com.OpenDataPlatform/Data/RawDataCollection/RawDatasets_SyncData\" }," +
		                  " \"parameters\": [ {\"name\": \"SecurityObjectUserID\",\"value\": null}," + 
		                  " { \"name\": \"RawDataSetGUID\", \"value\": %s }," + 
		                  " { \"name\": \"RawDataSetDataSyncTypeID\", \"value\": %s }," + 
		                  " { \"name\": \"RawDataSetDataColumnIDsString\", \"value\": %s }," + 
		                  " { \"name\": \"RawDataSetDataString\", \"value\": %s }," +
		                  "{\"name\": \"MiscSettings\",\"value\": null} ]" +
		                  " }";
		// Each value is JSON-escaped and passed through wrapQuoted, so syncTypeId 3 is sent as the
		// quoted string "3", not a number. The whole JSON is then URL-encoded as the post field.
		String body = String.format(Locale.US, template,
				RequestUtil.wrapQuoted(RequestUtil.escapeJson(datasetGuid)),
				RequestUtil.wrapQuoted(RequestUtil.escapeJson(syncTypeId + "")),
				RequestUtil.wrapQuoted(RequestUtil.escapeJson(columnIds)),
				RequestUtil.wrapQuoted(RequestUtil.escapeJson(dataString))
				);
		body = "post=" + RequestUtil.encode(body);

		String result = null;
		request.setUrl(url);
		request.setBody(body);
		request.setCookieStore(profile.getCookieStore());
		HttpAuth.authorize(request, profile);
		result = request.execute();

		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONObject objectDataset = jsonObject.getJSONObject("dataset");
			JSONArray objectData = objectDataset.getJSONArray("data");
			// The status sits in the first object of the first row, at dataset.data[0][0].Status.
			// If any level is missing, a JSONException is thrown and handled by the catch below.
			JSONArray row = objectData.getJSONArray(0);
			JSONObject resultObj = row.getJSONObject(0);
			String status = resultObj.getString("Status");
			boolean ok = "OK".equals(status);
			// A well-formed reply with another status is logged with the dataset GUID and the full
			// reply, then reported as false.
			if (!ok) {
				ActivityLog.log(profile.getId(), "", "ERROR DSU", "Error uploading dataset changes: " + datasetGuid + " Result: " + result);
			}
			return ok;
		} catch(Exception e) {
			ActivityLog.log(profile.getId(), "", "ERROR DSU", "Error uploading dataset changes: " + datasetGuid + " Result: " + result);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Registers a push registration ID for this profile, sends the profile ID with it, and returns
	 * the raw reply.
	 */
	public static String registerNotification(Profile p, String regId) {
		HttpRequest request = new HttpRequest();
		request.setCookieStore(p.getCookieStore());
		request.setUrl(String.format(Locale.US, "%s/mobiaudit/RegisterNotification.asp", p.getUrl()));
		request.setBody(String.format(Locale.US,
				"username=%s&password=%s&application=1001&registration=%s&profile=%s&keepalive=true&usesession=true",
				RequestUtil.encode(p.getUsername()), RequestUtil.encode(p.getPassword()),
				RequestUtil.encode(regId), RequestUtil.encode(p.getId())));
		HttpAuth.authorize(request, p);
		return request.execute();
	}

	/**
	 * Uploads diagnostic data tagged with the device ID from BaseApplication.
	 */
	public static String sendBlackBox(Profile profile, String data) {
		String imei = BaseApplication.getDeviceId(BaseApplication.getAppContext());
		HttpRequest request = new HttpRequest();
		request.setCookieStore(profile.getCookieStore());
		request.setUrl(String.format("%s/mobiaudit/BlackBox.asp", profile.getUrl()));

		String body = String.format("username=%s&password=%s&deviceId=%s&keepalive=true&usesession=true&data=", 
			RequestUtil.encode(profile.getUsername()), RequestUtil.encode(profile.getPassword()), RequestUtil.encode(imei));

		body += RequestUtil.encode(data);
		request.setBody(body);
		request.setCookieStore(profile.getCookieStore());
		HttpAuth.authorize(request, profile);
		String result = request.execute();
		// Returns the raw reply. When there is no body and the status is 500, it returns the
		// string "500" instead, so callers can spot that server error without the request object.
		return result == null && request.getStatusCode() == 500 ? "500" : result;
	}

}
