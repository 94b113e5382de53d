/*
 * The message joins status and text, e.g. 404 and "Not Found" give "404 Not Found".
 */
package httperrors;

/**
 * A request got no reply body; it carries the HTTP status.
 */
public class HttpStatusException extends Exception {

	public HttpStatusException(int status, String statusMessage) {
		super(status + " " + statusMessage);
	}
}
