/*
 * Keeps a JSON map of attachment records by id for each profile and survey, in a file encrypted
 * like the inbox, and works on the files those records name. Reading and saving the map go through
 * methods synchronized on the instance from getInstance, so a save and a read do not interleave
 * there. getAttachments always returns a map. setAttachmentKeys replaces the whole map with what
 * the survey page sends, deleteAttachment removes an attachment's files, and getThumbnail decodes
 * a downsampled image into a JPEG data URI.
 */
package com.cylara.mobiaudit.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

/**
 * The attachments of a survey, by id, kept as "/<profile>/<survey>/attachments.txt" (JSON,
 * encrypted like the inbox); their files are named by each AttachmentImage.
 */
public class AttachmentStore {
    private static final AttachmentStore instance = new AttachmentStore();

    public static AttachmentStore getInstance() {
        return instance;
    }

    private static String path(String profileId, String surveyId) {
        return SurveyFileStore.surveyDir(profileId, surveyId) + "attachments.txt";
    }

    public synchronized HashMap<String, AttachmentImage> getAttachments(String profileId, String surveyId) {
        // Encryption follows the profile's setting, and saveAttachments uses the same flag, so
        // both sides agree.
        String json = SurveyFileStore.read(path(profileId, surveyId), InboxStore.encrypted(profileId));
        HashMap<String, AttachmentImage> map = json == null ? null
                : new Gson().<HashMap<String, AttachmentImage>>fromJson(json,
                        new TypeToken<HashMap<String, AttachmentImage>>() {}.getType());
        // Never null: a null read or null parse gives an empty map that callers can fill and save
        // back.
        return map == null ? new HashMap<String, AttachmentImage>() : map;
    }

    public HashMap<String, AttachmentImage> loadAttachments(Profile profile, Survey survey) {
        return getAttachments(profile.getId(), survey.getId());
    }

    public synchronized void saveAttachments(String profileId, String surveyId, HashMap<String, AttachmentImage> attachments) {
        // Replaces the file with the whole map, so the caller must pass every attachment it wants
        // to keep.
        SurveyFileStore.writeOrFail(path(profileId, surveyId), new Gson().toJson(attachments), InboxStore.encrypted(profileId));
    }

    public void saveAttachments(Profile profile, Survey survey, HashMap<String, AttachmentImage> attachments) {
        saveAttachments(profile.getId(), survey.getId(), attachments);
    }

    /**
     * The survey page hands back the attachment list it holds (JSON by id).
     */
    public void setAttachmentKeys(String profileId, String surveyId, String keys) {
        // Gson parses null or empty input to null, which is saved as an empty map and so clears
        // the list.
        HashMap<String, AttachmentImage> map = new Gson().fromJson(keys, new TypeToken<HashMap<String, AttachmentImage>>() {}.getType());
        saveAttachments(profileId, surveyId, map == null ? new HashMap<String, AttachmentImage>() : map);
    }

    /**
     * Deletes the attachment's files; the caller drops it from the list.
     */
    public void deleteAttachment(AttachmentImage attachment) {
        if (attachment == null) {
            return;
        }
        // Covers both the image file and its metadata file; either name may be null and is then
        // skipped.
        for (String name : new String[] { attachment.getFilename(), attachment.getMataFilePath() }) {
            if (name != null) {
                // Names are paths inside the store. A missing leading slash is added, so
                // "p/s/a.jpg" becomes "/p/s/a.jpg" before SurveyFileStore.file resolves it.
                SurveyFileStore.file(name.startsWith("/") ? name : "/" + name).delete();
            }
        }
    }

    /**
     * A small JPEG of the attachment that the uri ends with (its id), as a data URI; null if none.
     */
    public String getThumbnail(String profileId, String surveyId, String uri) {
        // The attachment id is the uri's last path segment, so ".../attachments/abc" looks up
        // "abc".
        AttachmentImage attachment = getAttachments(profileId, surveyId).get(Uri.parse(uri).getLastPathSegment());
        if (attachment == null || attachment.getFilename() == null) {
            return null;
        }
        String name = attachment.getFilename();
        // Internal or relative names are resolved inside the store, with a leading slash added;
        // other absolute paths are opened as they are.
        File f = attachment.isInternalFile() || !new File(name).isAbsolute() ? SurveyFileStore.file(name.startsWith("/") ? name : "/" + name) : new File(name);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size and allocates no pixels, so the sample size can
        // be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), options);
        // Aims at about 160 by 160 pixels, with the result never smaller than that on either side.
        options.inSampleSize = calculateSampleSize(options, 160, 160);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(f.getPath(), options);
        // Null when the file is missing or is not an image the platform can decode.
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A quality-80 JPEG, encoded in base64 without line breaks so the data URI stays one
        // string.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The largest power of two that keeps the image at least as big as the wanted size.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        // Zero or negative wanted sizes mean no scaling; a zero would otherwise make the loop test
        // always true.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sampleSize;
        }
        // Example: a 1280x960 image wanted at 160x160 goes 640x480 (size 2), then 320x240 (size
        // 4), then stops at 160x120 because 120 < 160, so the result is 4. A failed bounds decode
        // leaves outWidth at -1, so the size stays 1.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
