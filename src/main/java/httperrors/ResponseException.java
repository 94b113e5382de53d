/*
 * The message is the unreadable reply text itself.
 */
package httperrors;

/**
 * A reply that can't be read.
 */
public class ResponseException extends Exception {

	public ResponseException(String response) {
		super(response);
	}
}
