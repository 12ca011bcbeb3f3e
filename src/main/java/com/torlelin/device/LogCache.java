package com.torlelin.device;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * Maps a device serial to the last log date recorded for it, so a later log dump can be cut to
 * start at that date.
 */
public class LogCache {
	private static LogCache instance;
	private static HashMap<String, String> cache;
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"MMM dd HH:mm:ss", Locale.ENGLISH);

	// The simple format of a log line should be Month Day Time, for example,
	// Nov 04 12:30:21, which means a line needs at least 15 characters to be
	// valid.
	private LogCache() {
		cache = new HashMap<>();
	}

	/**
	 * Lazily creates the single instance without synchronization, so concurrent first calls may
	 * each build one and reset the cache.
	 */
	public static LogCache getInstance() {
		if (instance == null) {
			instance = new LogCache();
		}
		return instance;
	}

	public String get(String serial) {
		return cache.get(serial);
	}

	public void put(String serial, String logDate) {
		cache.put(serial, logDate);
	}

	/**
	 * Returns the first 15 characters of the last line, searching backwards, that parses as "MMM
	 * dd HH:mm:ss", such as "Nov 04 12:30:21". The last line itself is skipped because the search
	 * starts before its newline. Throws when no line, including the first, starts with a date.
	 */
	public String findLogDate(String log) throws Exception { // Make sure there
																// are no
																// prefixes
		String date = null;
		int i = 0;

		// With no newline at all, both indexes stay -1 and only the start of the log is tried.
		int startOfLastLine = log.lastIndexOf('\n');
		int startOfSecondToLastLine = -1;
		if (startOfLastLine != -1)
			startOfSecondToLastLine = log.lastIndexOf('\n', startOfLastLine-1);
		
	
		// The log index is iterating backwards since we assume, we want to find
		// the last line in the log.
		// For this purpose we are trying to find the first preceding date which
		// is identified as a line (so it's after a '\n' character)
		// This is why, if an occurrence which seems to be a date is found it is
		// verified by finding a '\n' character prior to the candidate
		i = startOfSecondToLastLine;
		while (i != -1) {
			try {
				ParsePosition pos = new ParsePosition(i + 1);
				if (dateFormat.parse(log, pos) != null) {
					date = log.substring(i + 1, i + 16); // A date string is
															// located after the
															// '\n' character,
															// and is made of 15
															// characters, thus
															// extracted in
															// substring
					break;
				}
				i = log.lastIndexOf('\n', i - 1);
				// The date doesn't fit the log format, continue searching
				// backwards
			} catch (Exception e) { // This exception should never be thrown
									// since we're verifying preemptively
									// the return value from indexOf()
				throw new Exception(
						"Bad index led to a NullPointerException while searching the log for a date string");
			}
		}
		// Reached only when the loop ran out of newlines, and then the line at offset 0 is tried
		// as well.
		if (i == -1) { // Start of log
			ParsePosition pos = new ParsePosition(i + 1);
			if (dateFormat.parse(log, pos) != null) {
				date = log.substring(i + 1, i + 16); // A date string is located
														// after the '\n'
														// character, and is made
														// of 15 characters,
														// thus extracted in
														// substring
			} else {
				throw new Exception("Date not found");
			}
		}
		return date;
	}

	/**
	 * Returns the log from the last occurrence of the saved date onward, or the whole log when no
	 * date is saved for the serial or the date is not found.
	 */
	public String trimLogBefore(String log, String serial) {
		int i = 0;
		String lastSavedLogDate = get(serial);
		if (lastSavedLogDate == null || lastSavedLogDate.isEmpty()) // No saved
																	// logDate,
																	// or empty
																	// dump,
																	// trimming
																	// not
																	// needed
			return log;
		else
			i = log.lastIndexOf(lastSavedLogDate);

		if (i == -1) // The date specified does not appear in the log, no
						// trimming.
			return log;

		return log.substring(i);
	}

}
