/*
 * Resolves the app's storage base path and removes a profile's data. clean deletes the folder
 * named by the profile id recursively, then the file that sits next to it; for profile "42" these
 * are "42" and "42data.txt".
 */
package storage;

import java.io.File;

import util.FileUtils;

/**
 * The base directory of the app's files, and the clean-up of a removed profile's files there.
 */
public class ProfileFileCleaner {

    public static String getBasePath() {
        return FileUtils.getStorageDir().getPath();
    }

    /**
     * Deletes the profile's folder (surveys, forms, resources, logs) and its inbox file.
     */
    public static void clean(String profileId) {
        delete(new File(FileUtils.getStorageDir(), profileId));
        new File(FileUtils.getStorageDir(), profileId + "data.txt").delete();
    }

    /**
     * Deletes children first because a directory must be empty before it can be deleted. Failures
     * are ignored, and a missing path does nothing.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }
}
