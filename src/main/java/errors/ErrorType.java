/*
 * Defines fixed failure kinds as shared constants that record no stack trace or suppressed
 * exceptions, so one instance serves every use.
 */
package errors;

/**
 * A kind of failure, passed where an exception is expected as the cause of an error message.
 */
public class ErrorType extends Exception {

	public static final ErrorType CONNECTION_FAILED = new ErrorType("Connection failed");

	private ErrorType(String message) {
		super(message, null, false, false);
	}
}
