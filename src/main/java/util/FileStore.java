/*
 * Reads and writes attachment files under one of two base directories chosen by the internal flag.
 * getFile resolves a path, and prepareFile also creates parent directories; HttpRequest.downloadTo
 * uses it. Text is always UTF-8. Write failures are logged and swallowed, and read failures give
 * null.
 */
package util;

import com.cylara.mobiaudit.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Attachment files. Internal paths resolve under FileUtils.getStorageDir(), the others under the
 * app's external files directory (or the internal one when there is none).
 */
public class FileStore {

	private static File baseDir(boolean internal) {
		// External storage may be unavailable, in which case getExternalFilesDir gives null and
		// internal storage is used instead.
		File dir = internal ? null : BaseApplication.getAppContext().getExternalFilesDir(null);
		return dir != null ? dir : FileUtils.getStorageDir();
	}

	public static File getFile(boolean internal, String path) {
		return new File(baseDir(internal), path);
	}

	/**
	 * Creates the parent directories; the file itself is left as it is.
	 */
	public static File prepareFile(boolean internal, String path) {
		File file = getFile(internal, path);
		// The parent is at least the base directory, so it is never null; the mkdirs result is not
		// checked.
		file.getParentFile().mkdirs();
		return file;
	}

	public static void writeFile(boolean internal, String path, String text, boolean append) {
		File file = prepareFile(internal, path);
		// append true adds to the end of the file, false replaces its contents.
		try (FileOutputStream out = new FileOutputStream(file, append)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing or unreadable file gives null.
	 */
	public static String readText(boolean internal, String path) {
		try (FileInputStream in = new FileInputStream(getFile(internal, path))) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
