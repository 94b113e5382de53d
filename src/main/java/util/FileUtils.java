/*
 * Resolves the app's relative paths under the internal files directory and reads, writes and
 * deletes files there. A leading "/" is harmless because File(parent, child) appends the child to
 * the parent. Text is UTF-8. Reads give null on failure, and writes log errors without throwing.
 */
package util;

import com.cylara.mobiaudit.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Files of the app's storage. A path starts with BaseApplication.getStoragePath() ("/") and is
 * resolved under one base directory, so every caller finds the same file. getFileSize takes a
 * full path.
 */
public class FileUtils {

	public static File getStorageDir() {
		return BaseApplication.getAppContext().getFilesDir();
	}

	private static File resolve(String path) {
		return new File(getStorageDir(), path);
	}

	public static boolean exists(String path) {
		return resolve(path).exists();
	}

	public static long getFileSize(String fullPath) {
		// File.length gives 0 for a missing file.
		return new File(fullPath).length();
	}

	/**
	 * A missing or unreadable file gives null.
	 */
	public static String readFile(String path) {
		FileInputStream in = openFile(path);
		if (in == null) {
			return null;
		}
		try {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closed here, so callers of readFile never hold the stream.
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * A missing file gives null.
	 */
	public static FileInputStream openFile(String path) {
		// The caller owns the returned stream and must close it.
		try {
			return new FileInputStream(resolve(path));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public static void writeFile(String path, String text, boolean append) {
		writeFile(path, text.getBytes(StandardCharsets.UTF_8), append);
	}

	/**
	 * Missing parent directories are created. A failed write is logged.
	 */
	public static void writeFile(String path, byte[] bytes, boolean append) {
		File file = resolve(path);
		// Creates any missing directories so a first write to a new subfolder succeeds.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file, append)) {
			out.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean deleteFile(String path) {
		// Gives false for a missing file or a non-empty directory.
		return resolve(path).delete();
	}

	public static void deleteDirectory(String path) {
		delete(resolve(path));
	}

	/**
	 * Children are deleted first because only an empty directory can be deleted; results are
	 * ignored.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
