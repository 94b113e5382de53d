package api;

/**
 * The server answered a post with an error status.
 */
public class ServerException extends Exception {
	private final int status;
	private final String statusMessage;

	public ServerException(int status, String statusMessage) {
		super("HTTP " + status + " " + statusMessage);
		this.status = status;
		this.statusMessage = statusMessage;
	}

	public String getDetail() {
		return status + " " + statusMessage;
	}
}
