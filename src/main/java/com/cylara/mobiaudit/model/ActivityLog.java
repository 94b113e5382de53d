/*
 * Appends timestamped activity lines for a profile to two files at once, and reads or deletes each
 * file on its own. log writes the same line to both files. The readers return null for an empty or
 * unreadable file, and the clear methods delete a file so the next log call starts it again.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.BaseApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A profile's activity log: each entry goes to the log file and to the sync log
 * ("/<profile>/log.txt", "/<profile>/synclog.txt"), each sent to the server and cleared by the sync.
 */
public class ActivityLog {

    private static String logPath(String profileId) {
        return BaseApplication.getStoragePath() + profileId + "/log.txt";
    }

    private static String syncLogPath(String profileId) {
        return BaseApplication.getStoragePath() + profileId + "/synclog.txt";
    }

    /**
     * Synchronized on the class, so lines from different threads do not interleave, and both files
     * get the lines in the same order.
     */
    public static synchronized void log(String profileId, String surveyId, String type, String message) {
        // A new formatter on each call, set to UTC and a fixed US locale so times look the same on
        // every device. The line is the time, survey id, type and message, separated by single
        // spaces.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String line = sdf.format(new Date()) + " " + surveyId + " " + type + " " + message + "\n";
        append(logPath(profileId), line);
        append(syncLogPath(profileId), line);
    }

    private static void append(String path, String line) {
        File f = SurveyFileStore.file(path);
        // Creates the profile folder if it is missing. A write failure is printed and the line is
        // lost for that file only.
        f.getParentFile().mkdirs();
        // The true flag opens the file in append mode, so earlier lines are kept.
        try (FileWriter w = new FileWriter(f, true)) {
            w.write(line);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String readOrNull(String path) {
        String text = SurveyFileStore.read(path, false);
        // Empty text is treated like missing text, so callers need only a null check.
        return text == null || text.length() == 0 ? null : text;
    }

    public static String readLogFile(String profileId) {
        return readOrNull(logPath(profileId));
    }

    public static String readSyncLog(String profileId) {
        return readOrNull(syncLogPath(profileId));
    }

    public static void clearLogFile(String profileId) {
        // Deletes rather than truncates; the result of delete is ignored, so clearing a missing
        // file does nothing.
        SurveyFileStore.file(logPath(profileId)).delete();
    }

    public static void clearSyncLog(String profileId) {
        SurveyFileStore.file(syncLogPath(profileId)).delete();
    }
}
