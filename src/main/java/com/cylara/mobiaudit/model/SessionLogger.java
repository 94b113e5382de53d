/*
 * Buffers the timed events of one session in memory and appends them, headed by a session record,
 * to sessions.txt under the profile and survey folders. startSession creates the buffer and sets
 * the clock. logEvent adds nothing before that or while tracking is off. flushSession writes the
 * record and starts an empty buffer.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.BaseApplication;

import util.FileUtils;

public class SessionLogger {

	private static StringBuilder buffer;
	private static long sessionStart;
	private static long lastEventTime;

	public static void flushSession(String profileId, String surveyKey) {
		long time = System.currentTimeMillis();
		// The header holds the start and flush times in seconds, a marker, then both times in
		// milliseconds, split by ASCII separator characters and ended by a record separator.
		StringBuilder header = new StringBuilder();
		header.append('\u001c');
		header.append(Long.toString(sessionStart / 1000));
		header.append('\u001d');
		header.append(Long.toString(time / 1000));
		header.append('\u001d');
		header.append("A0");
		header.append('\u001f');
		header.append(Long.toString(sessionStart));
		header.append('\u001f');
		header.append(Long.toString(time));
		header.append('\u001e');
		buffer.insert(0, header);
		FileUtils.writeFile(BaseApplication.getStoragePath() + profileId + "/" + surveyKey + "/sessions.txt", buffer.toString(), true);
		buffer = new StringBuilder();
	}

	public static void logEvent(String eventKey, String event) {
		if (!BaseApplication.isTrackingEnabled) {
			return;
		}
		if (buffer == null) {
			return;
		}
		long time = System.currentTimeMillis();
		buffer.append(eventKey);
		// Stores the gap since the previous event, not an absolute time: events 1000 ms and 1250
		// ms after startSession write 1000 and 250.
		buffer.append(time - lastEventTime);
		if (!"".equals(event)) {
			buffer.append('\u001f');
			buffer.append(event);
		}
		buffer.append('\u001e');
		lastEventTime = time;
	}

	public static void startSession() {
		buffer = new StringBuilder();
		lastEventTime = sessionStart = System.currentTimeMillis();
	}

}
