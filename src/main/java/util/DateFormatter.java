/*
 * Converts between text and Date in both directions. parse tries a fixed list of patterns, longest
 * first, and accepts the first one that consumes the whole trimmed text. Date-with-time patterns
 * are read as UTC, while bare dates and times of day use the default zone. formatIso writes UTC
 * text that parseDate reads back, and the display formatters use the device's locale and zone.
 */
package util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates between server or page text and the device's display. A date and time without a zone is
 * read as UTC; display text uses the default locale and time zone. Unparsable text gives null.
 */
public class DateFormatter {

	/**
	 * The 'Z' is a literal, correct only because formatIso sets UTC.
	 */
	private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * Order matters: "yyyy-MM-dd'T'HH:mm" would match the start of "2024-05-01T10:20:30", so the
	 * full-length check below rejects that match, and the longer pattern earlier in the list
	 * handles it.
	 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd" };

	private static final String[] TIME_PATTERNS = { "HH:mm:ss", "HH:mm" };

	private static Date parse(String text, String[] patterns) {
		if (text == null) {
			return null;
		}
		text = text.trim();
		for (String pattern : patterns) {
			// A new formatter for each pattern, because SimpleDateFormat keeps state and is not
			// thread-safe.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// a date and time from the server is UTC; a bare date or time of day is local
			if (pattern.contains("HH") && patterns == DATE_PATTERNS) {
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			// Strict parsing rejects impossible values such as month 13 instead of rolling them
			// over.
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			// A partial match fails here; "2024-05-01 10:20:30" fails the three 'T' patterns and
			// is taken by the fourth.
			if (date != null && position.getIndex() == text.length()) {
				return date;
			}
		}
		return null;
	}

	/**
	 * Reads an ISO date, with or without a time, e.g. "2024-05-01" or "2024-05-01T10:20:30.000Z".
	 */
	public static Date parseDate(String text) {
		return parse(text, DATE_PATTERNS);
	}

	/**
	 * Reads a time of day such as "14:30".
	 */
	public static Date parseTime(String text) {
		return parse(text, TIME_PATTERNS);
	}

	public static String formatIso(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(ISO, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// For example, a date gives "2024-05-01T10:20:30.000Z", which the first date pattern
		// parses back.
		return format.format(date);
	}

	public static String formatDate(Date date) {
		// null gives an empty string, so views can show it directly.
		return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	public static String formatTime(Date date) {
		return date == null ? "" : DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
	}

	/**
	 * Date and time in the device's time zone.
	 */
	public static String formatLocal(Date date) {
		return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}
}
