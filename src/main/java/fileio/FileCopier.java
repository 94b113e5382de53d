/*
 * Copies bytes from a stream or a file into a file, which is truncated first, through an 8 KB
 * buffer.
 */
package fileio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopier {

	/**
	 * Copies the stream into the file and closes the stream.
	 */
	public static void copyStream(InputStream in, File dest) throws IOException {
		// Declaring the input as a resource closes it even when opening dest throws; out is closed
		// first, then source.
		try (InputStream source = in; OutputStream out = new FileOutputStream(dest)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = source.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
	}

	public static void copyFile(File source, File dest) throws IOException {
		copyStream(new FileInputStream(source), dest);
	}
}
