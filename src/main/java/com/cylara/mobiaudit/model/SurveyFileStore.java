/*
 * Maps profile and survey ids to paths under the storage directory, and sends all text I/O through
 * read and write. Those two layer EncryptedStreams over the file streams when asked. Callers
 * choose the encryption for each file: view state and summary follow the profile's V2 flag, and
 * survey XML follows the app-wide setting. Whoever reads a file must therefore pass the flag its
 * writer used. Paths are built as strings beginning with BaseApplication.getStoragePath() and
 * resolved against FileUtils.getStorageDir() in file(). The remaining helpers open streams, delete
 * files and folders, turn survey XML into post fields and hash URLs into file names.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Proto;
import com.cylara.mobiaudit.dao.Resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.io.StringReader;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import storage.EncryptedStreams;
import util.FileUtils;
import util.RequestUtil;

/**
 * The files of a profile's surveys under the storage base directory: "/<profile>/<survey>/" holds
 * the survey XML, its view state and summary; "/<profile>/protos/" the forms and
 * "/<profile>/resources/" the resource files. Also the shared read/write, encrypted on request.
 */
public class SurveyFileStore {

    /**
     * Every path in the store passes through here, so FileUtils.getStorageDir() is the one root
     * for all these files.
     */
    static File file(String path) {
        return new File(FileUtils.getStorageDir(), path);
    }

    /**
     * Ends with a slash so file names can be appended directly. For example, profile "p1" and
     * survey "s9" give the storage path followed by "p1/s9/".
     */
    static String surveyDir(String profileId, String surveyId) {
        return BaseApplication.getStoragePath() + profileId + "/" + surveyId + "/";
    }

    /**
     * The text of the file, or null when there is none.
     */
    static String read(String path, boolean encrypted) {
        File f = file(path);
        // A missing file is the only case reported as null. Any I/O failure after this point is
        // rethrown as a RuntimeException.
        if (!f.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(f);
            // The decrypting stream is layered on the file stream, so the loop below reads plain
            // bytes in both cases.
            if (encrypted) {
                in = EncryptedStreams.decryptStream(in);
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Copies the file into memory in 8 KB chunks and returns it as one string.
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
                // Decoded as UTF-8 to match write, which encodes the same way.
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void write(String path, String text, boolean encrypted) throws IOException {
        File f = file(path);
        // Creates any missing profile or survey folders first, because FileOutputStream fails on a
        // path whose parent folder does not exist.
        f.getParentFile().mkdirs();
        // Opening the stream truncates any existing file, so write always replaces the whole
        // content.
        OutputStream file = new FileOutputStream(f);
        OutputStream out = encrypted ? EncryptedStreams.encryptStream(file) : file;
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
            // When an encrypting stream wraps the file stream, the file stream is also closed
            // explicitly, so its descriptor is released whatever the wrapper does on close.
            if (out != file) {
                file.close();
            }
        }
    }

    /**
     * For callers that treat a failed write as fatal: the IOException becomes an unchecked
     * RuntimeException.
     */
    static void writeOrFail(String path, String text, boolean encrypted) {
        try {
            write(path, text, encrypted);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike read, a missing file is an error here and is raised unchecked.
     */
    private static InputStream open(String path) {
        try {
            return new FileInputStream(file(path));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes depth first, children before their folder, because File.delete only removes empty
     * directories. listFiles returns null for a plain file, which ends the recursion.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }

    /**
     * An unknown profile counts as not V2.
     */
    private static boolean isV2(String profileId) {
        Profile profile = ProfileManager.getInstance().getProfile(profileId);
        return profile != null && profile.isEncrytedFileFormatV2();
    }

    private static boolean appEncrypted() {
        return BaseApplication.getInstance().isProfilesEncrypted();
    }

    /**
     * The caller passes the flag it holds, and it must match the profile's V2 flag that
     * saveViewState writes with.
     */
    public static String loadViewState(String profileId, String surveyId, boolean encV2) {
        return read(surveyDir(profileId, surveyId) + "viewstate.txt", encV2);
    }

    /**
     * Replaces the whole view state; writeViewState appends instead.
     */
    public static void saveViewState(String profileId, String surveyId, String content) {
        writeOrFail(surveyDir(profileId, surveyId) + "viewstate.txt", content, isV2(profileId));
    }

    /**
     * Appends to the view state.
     */
    public static void writeViewState(String profileId, String surveyId, String content, boolean encV2) {
        // Reads, joins and rewrites. For example, stored "ab" plus content "cd" writes "abcd", and
        // with no file yet only "cd" is written.
        String old = loadViewState(profileId, surveyId, encV2);
        writeOrFail(surveyDir(profileId, surveyId) + "viewstate.txt", old == null ? content : old + content, encV2);
    }

    public static void clearViewState(String profileId, String surveyId) {
        // File.delete returns false on a missing file and the result is ignored, so clearing twice
        // does no harm.
        file(surveyDir(profileId, surveyId) + "viewstate.txt").delete();
    }

    /**
     * The part of a generation-3 download that follows the view state: the survey's summary.
     */
    public static void saveSecondaryViewState(String profileId, String surveyId, String content) {
        writeOrFail(surveyDir(profileId, surveyId) + "summary.txt", content, isV2(profileId));
    }

    /**
     * Null when no summary has been saved.
     */
    public static String getSurveySummary(String profileId, String surveyId) {
        return read(surveyDir(profileId, surveyId) + "summary.txt", isV2(profileId));
    }

    /**
     * Encrypted when the app's files are; the survey page decrypts on reading.
     */
    public static void writeSurveyXml(String profileId, String surveyId, String xml) {
        writeOrFail(surveyDir(profileId, surveyId) + "survey.xml", xml, appEncrypted());
    }

    /**
     * The answers of a survey XML as the sync posts them: "&id=value" for each answer element.
     */
    public static String toPostFields(String xml) {
        StringBuilder fields = new StringBuilder();
        try {
            NodeList answers = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getElementsByTagName("answer");
            for (int i = 0; i < answers.getLength(); i++) {
                Element answer = (Element) answers.item(i);
                // Each pair starts with '&', so the result can be appended to an existing query
                // string. For example, two answers give "&id1=v1&id2=v2", with each id and value
                // passed through RequestUtil.encode.
                fields.append('&').append(RequestUtil.encode(answer.getAttribute("id")))
                        .append('=').append(RequestUtil.encode(answer.getTextContent()));
            }
        } catch (Exception e) {
            // On a parse failure the trace is printed, and whatever fields were gathered before it
            // are returned, possibly none.
            e.printStackTrace();
        }
        return fields.toString();
    }

    /**
     * A survey that the page has not saved yet reads as empty.
     */
    public static InputStream openSurveyStream(String profileId, String surveyId) {
        String path = surveyDir(profileId, surveyId) + "survey.xml";
        // An empty stream, rather than an exception, lets the reader treat an unsaved survey as
        // blank.
        return file(path).exists() ? open(path) : new ByteArrayInputStream(new byte[0]);
    }

    public static InputStreamReader openSurveyReader(String profileId, String surveyId) {
        return new InputStreamReader(openSurveyStream(profileId, surveyId), StandardCharsets.UTF_8);
    }

    /**
     * For example, profile p1 and proto 42 give the storage path followed by "p1/protos/42.xml".
     */
    static String protoPath(String profileId, String protoId) {
        return BaseApplication.getStoragePath() + profileId + "/protos/" + protoId + ".xml";
    }

    public static String buildProtoPath(Profile profile, Proto proto) {
        return protoPath(profile.getId(), proto.getProtoSurveyID());
    }

    public static InputStream openProtoStream(String profileId, String protoId) {
        // Throws unchecked when the proto file does not exist.
        return open(protoPath(profileId, protoId));
    }

    public static InputStreamReader openProtoReader(String profileId, String protoId) {
        return new InputStreamReader(openProtoStream(profileId, protoId), StandardCharsets.UTF_8);
    }

    public static void deleteProto(Profile profile, String protoId) {
        file(protoPath(profile.getId(), protoId)).delete();
    }

    public static String buildResourceFilename(Profile profile, Resource resource) {
        // Only the last path element of the original name is kept, so folders in that name never
        // reach the stored path. For example, guid g1 with original "docs/a.pdf" gives
        // ".../resources/g1_a.pdf", and no original name gives ".../resources/g1".
        String name = resource.getOriginalFilename() == null ? "" : "_" + new File(resource.getOriginalFilename()).getName();
        return BaseApplication.getStoragePath() + profile.getId() + "/resources/" + resource.getGuid() + name;
    }

    public static void deleteResourceFile(Profile profile, Resource resource) {
        // Deletes the filename stored on the resource rather than rebuilding it with
        // buildResourceFilename. A resource without a filename is left alone.
        if (resource.getFilename() != null) {
            file(resource.getFilename()).delete();
        }
    }

    /**
     * Deletes the survey's folder: XML, view state, summary, attachments and their list.
     */
    public static void deleteSurveyFiles(String profileId, String surveyId) {
        delete(file(surveyDir(profileId, surveyId)));
    }

    /**
     * A file name for a URL: the hex SHA-1 of it.
     */
    public static String hashUrl(String url) {
        try {
            StringBuilder sb = new StringBuilder();
            // SHA-1 yields 20 bytes, so the name is always 40 lowercase hex characters. %02x keeps
            // the leading zero of small byte values, so 0x0a becomes "0a".
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Checked exceptions, such as an unavailable algorithm, are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
