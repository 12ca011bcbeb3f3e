/*
 * Collects logcat messages with a given tag whose timestamps are not earlier than the device time
 * read when the filter was made. The start time is parsed from the device status text. Messages
 * whose timestamps cannot be parsed are dropped. Accepted messages are kept newest first in the
 * list that getMessages returns.
 */
package com.torlelin.imagestudio.devicelog;

import com.android.ddmlib.logcat.LogCatMessage;
import com.torlelin.device.AbstractAndroidDevice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Filter out all messages prior to this point (all messages in Android are
 * timestamped) and all messages whose tag differs from the given tag.
 */
public class LogcatFilter {

    private Logger _log = Logger.getLogger(LogcatFilter.class);

    private long startTime = -1;
    private String tagFilter = null;
    /**
     * The period format reads message timestamps; the comma format below reads the device status
     * text.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    SimpleDateFormat dateFormatWithComma = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    private List<LogCatMessage> messages = new ArrayList<LogCatMessage>();

    public LogcatFilter(String tag, AbstractAndroidDevice device) {

        // falls back to the host time if the device time cannot be parsed
        Date deviceTime = new Date();
        try {
            deviceTime = dateFormatWithComma.parse(device.getStatusText());
        } catch (ParseException e) {
            _log.warn("Failed to receive device time");
        }
        Calendar c = GregorianCalendar.getInstance();

        c.setTime(deviceTime);
        // Kept as epoch milliseconds so isAfterStart can compare with a single <.
        startTime = c.getTimeInMillis();

        this.tagFilter = tag;
    }

    public void add(LogCatMessage message) {

        if (rejectsTag(message)) {
            return;
        }

        // tag matches - is it late enough?
        if (isAfterStart(message)) {
            // Inserting at index 0 keeps the list newest first; each insert shifts the existing
            // elements.
            messages.add(0, message);
        }
    }

    private boolean rejectsTag(LogCatMessage message) {
        // A null or empty tag accepts every tag.
        if (tagFilter == null || tagFilter.isEmpty()) {
            return false;
        } else {

            return !(message.getTag().equals(tagFilter));
        }

    }

    public List<LogCatMessage> getMessages() {
        return messages;
    }

    private boolean isAfterStart(LogCatMessage message) {
        Calendar c = GregorianCalendar.getInstance();
        Date parsedTime;

        try {
            // The current year is prepended to fit the yyyy-MM-dd pattern, so the timestamp text
            // must read as MM-dd HH:mm:ss.SSS for the parse to succeed.
            parsedTime = dateFormat.parse(c.get(Calendar.YEAR) + "-" + message.getTimestamp());
        } catch (ParseException e) {
            _log.warn("ignore logs of unrecognized date.");
            return false;
        }

        c.setTime(parsedTime);
        long messageTime = c.getTimeInMillis();

        // A message stamped exactly at the start time is kept.
        if (messageTime < startTime) {
            return false;
        }

        return true;
    }

}
