/*
 * Collects timed events for one session in a static buffer, then appends them to a sessions.txt
 * file under the given ukey and sid folders, prefixed by a header with the start and end times.
 * reset starts the clock and creates the buffer. recordEvent drops events while the buffer is
 * null. saveSession writes the buffer and then empties it.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.files.AppFiles;

public class SessionTracker  {

	private static StringBuilder buffer;

	private static long sessionStart;
	/**
	 * Time of the previous event, or of reset if no event has been recorded yet; each event stores
	 * its distance from this value.
	 */
	private static long lastEventTime;


	public static void reset() {
		buffer =  new StringBuilder();
		sessionStart = System.currentTimeMillis();
		lastEventTime = sessionStart;
	}

	public static void saveSession(String ukey, String sid) {

		long end = System.currentTimeMillis();

		StringBuilder footer = new StringBuilder();

		// FS - file separator
		footer.append((char)28);

		// Seconds
		footer.append(Long.toString(sessionStart/1000));
		footer.append((char)29);
		footer.append(Long.toString(end/1000));
		footer.append((char)29);
		// A0
		footer.append("A0");
		footer.append((char)31);
		// millis
		footer.append(Long.toString(sessionStart));
		footer.append((char)31);
		footer.append(Long.toString(end));

		// RS - record separator
		footer.append((char)30);

		// The header goes in front, so each saved block starts with the file separator and the
		// times, followed by the events in recorded order.
		buffer.insert(0, footer);

		String fn = BaseApplication.getPathSeparator() + ukey
				+ "/" + sid
				+ "/sessions.txt";
		AppFiles.writeFile(fn, buffer.toString(), true);

		buffer =  new StringBuilder();
	}

	public static void recordEvent(String label, String data) {

		// Events are only kept when debug is enabled.
		if(!BaseApplication.debugEnabled) {
			return;
		}

		if(buffer == null) {
			// session was not reset ?
			return;
		}
		long end = System.currentTimeMillis();
		buffer.append(label);
		// Stores the gap, not an absolute time: events 1000 ms and 1250 ms after reset are stored
		// as 1000 and 250.
		buffer.append(end - lastEventTime);
		// Empty data adds no unit separator, so the record is just the label and the gap.
		if(!"".equals(data)) {
			// US - unit separator
			buffer.append((char)31);
			buffer.append(data);
		}
		// RS - RecordSeparator
		buffer.append((char)30);

		lastEventTime = end;

	}

}
