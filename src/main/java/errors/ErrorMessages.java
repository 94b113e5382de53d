/*
 * Turns a throwable into text for display: its message or class name, or its full stack trace.
 */
package errors;

import android.util.Log;

public class ErrorMessages {

	/**
	 * The exception's message, or its class name when it has none.
	 */
	public static String forException(Throwable e) {
		String message = e.getMessage();
		return message != null ? message : e.getClass().getName();
	}

	public static String getStackTrace(Throwable e) {
		return Log.getStackTraceString(e);
	}
}
