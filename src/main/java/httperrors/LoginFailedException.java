/*
 * The message is status and response joined by ": ", e.g. "403: denied".
 */
package httperrors;

/**
 * The server refused a login; status is the status it answered.
 */
public class LoginFailedException extends Exception {

	public LoginFailedException(String status, String response) {
		super(status + ": " + response);
	}
}
