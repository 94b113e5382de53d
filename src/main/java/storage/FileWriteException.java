/*
 * Unchecked wrapper for a failed write to the app's storage.
 */
package storage;

/**
 * A file of the app's storage could not be written. Unchecked, as the store's callers do not all
 * catch it.
 */
public class FileWriteException extends RuntimeException {

	public FileWriteException(Throwable cause) {
		super(cause);
	}
}
