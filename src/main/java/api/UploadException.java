package api;

import com.google.gson.JsonSyntaxException;

/**
 * The media hub answered an attachment upload with a body that is not its JSON reply.
 */
public class UploadException extends Exception {

	public UploadException(String response, JsonSyntaxException cause) {
		super("Invalid upload response: " + response, cause);
	}
}
