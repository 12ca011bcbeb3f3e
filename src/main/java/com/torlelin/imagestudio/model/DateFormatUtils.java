/*
 * Formats Joda DateTime values as text: a medium-style time, a display string with medium date and
 * short time in the default zone, and a timestamp of the current moment. Both formatters that take
 * a DateTime return null for null input.
 */
package com.torlelin.imagestudio.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateFormatUtils {

	public static String formatTime(DateTime time) {
		if (time == null)
			return null;

		return DateTimeFormat.mediumTime().print(time);
	}
	
	public static String formatDateForDisplay(DateTime time) {
		if (time == null)
			return null;

		return DateTimeFormat.forStyle("MS").withZone(DateTimeZone.getDefault()).print(time);
	}

	public static String currentTimestamp() {
		DateTime dateTime = new DateTime();
		// Zero-padded fields ordered from year down to second make these strings sort in time
		// order.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd-HH-mm-ss");
		return formatter.print(dateTime);
	}
}
