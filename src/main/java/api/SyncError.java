package api;

/**
 * A line of a profile's sync error report, with the exception behind it when there is one.
 */
public class SyncError {
	private final String message;
	private final Exception cause;

	public SyncError(String message, Exception cause) {
		this.message = message;
		this.cause = cause;
	}

	public String getMessage() {
		return message;
	}

	public Exception getCause() {
		return cause;
	}
}
