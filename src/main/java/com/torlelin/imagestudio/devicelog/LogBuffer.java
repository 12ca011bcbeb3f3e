/*
 * Holds a device's most recent log entries in a fixed-size ring buffer that subclasses fill
 * through append. Each accepted entry overwrites the oldest slot and advances writeIndex. The
 * BufferListModel then either pushes the entry to a LogFileWriter or schedules a Swing list
 * update. setFilter turns a filter string into one of three modes that append applies before
 * storing, and setFrozen makes append drop everything. getAsString renders the contents oldest
 * first.
 */
package com.torlelin.imagestudio.devicelog;

import com.torlelin.device.Device;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.LogMessage;

import java.util.regex.Pattern;

import javax.swing.ListModel;

import org.apache.log4j.Logger;

public abstract class LogBuffer {
    private static Logger _log = Logger.getLogger(LogBuffer.class);

    protected Device device;
    public int capacity = 50;
    /**
     * Next slot to overwrite, so the slot here holds the oldest entry or a placeholder; readers
     * start from it.
     */
    int writeIndex = 0;
    LogMessage[] entries = null;
    /**
     * LOCK is static, so all buffers share one lock; each buffer keeps its own list model.
     */
    private static Object LOCK = new Object();
    private BufferListModel listModel;
    private boolean freeze = false;
    protected String filterText = null;
    private FilterMode filterMode = FilterMode.ALPHA_BET;
    private Pattern pattern = null;
    /**
     * Minimum severity kept in SEVIRITY mode; stays -1 until a '>' filter sets it.
     */
    private int severityThreshold = -1;
    /**
     * Non-null only while file logging is on; when set, BufferListModel.update writes to it
     * instead of notifying list listeners.
     */
    LogFileWriter fileWriter = null;

    public LogBuffer(Device device, int capacity) {
        super();
        this.device = device;
        this.capacity = capacity;
        entries = new LogMessage[capacity];
        // Fills every slot with LogMessage.empty(), so getAsString and the list model read
        // placeholder objects rather than unset slots.
        resetData();

        listModel = new BufferListModel(this);
    }

    /**
     * The base version throws; only loggers that keep a tag filter override it.
     */
    public LogcatFilter getFilter() {
        throw new InternalException(null, "Not supported operation for this device", InternalException.INTERNAL_ERROR);
    }

    public void append(LogMessage entry) {
        if (freeze) {
            return;
        }
        // A null or empty filter text skips isFiltered entirely, whatever filterMode holds.
        if (filterText != null && !filterText.isEmpty()) {
            if (isFiltered(entry))
                return;
        }

        // Store, advance and notify run under the static LOCK, which getAsString also takes. For
        // example, with capacity 3, writeIndex 2 stores into entries[2], becomes 3 and wraps to 0.
        // The 1 passed to update counts the new entries; a 0 would make update return at once.
        synchronized (LOCK) {
            entries[writeIndex] = entry;
            writeIndex++;
            if (writeIndex >= entries.length)
                writeIndex = 0;
            listModel.update(1, writeIndex);
        }
    }

    public void setFileLogging(boolean log) {
        if (log)
            fileWriter = LogFileWriter.getActive(device);
        else
            fileWriter = null;

    }

    /**
     * Returns true when the entry should be dropped: in ALPHA_BET when the text is absent, in
     * REGEXP when the pattern finds no match, in SEVIRITY when the severity is below the
     * threshold. It is synchronized with setFilter, so mode, pattern and threshold are read as one
     * set.
     */
    private synchronized boolean isFiltered(LogMessage entry) {
        switch (filterMode) {
            case ALPHA_BET:
                return !entry.getMessage().contains(filterText);
            case REGEXP:
                return (!pattern.matcher(entry.getMessage()).find());
            case SEVIRITY:
                return entry.getSeverity() < (severityThreshold);
            default:
                return false;
        }
    }

    public ListModel getListModel() {
        return listModel;
    }

    /**
     * True when every character is a letter; an empty string gives true because the loop never
     * runs.
     */
    public static boolean isAlpha(String name) {
        char[] chars = name.toCharArray();
        for (char c : chars) {
            if (!Character.isLetter(c))
                return false;
        }
        return true;
    }

    public void clean() {
        // The old index is captured before resetting so listeners learn which rows were dropped.
        int ind = writeIndex;
        resetData();
        listModel.fireIntervalRemoved(0, ind);
    }

    private void resetData() {
        writeIndex = 0;
        for (int i = 0; i < entries.length; i++)
            entries[i] = LogMessage.empty();
    }

    public void setFrozen(boolean freeze) {
        this.freeze = freeze;
    }

    public abstract void close();

    public abstract boolean isRunning();

    public synchronized void setFilter(String value) {

        filterText = value;

        // Examples: "error" is all letters, so it is matched as a substring; ">W" keeps severities
        // 5 and up; "fail|crash" compiles to a regex; "a[" fails to compile and falls back to
        // substring matching.
        if (filterText == null || filterText.isEmpty() || isAlpha(filterText))
            filterMode = FilterMode.ALPHA_BET;
        else if (filterText.startsWith(">D")) {
            severityThreshold = 3;
            filterMode = FilterMode.SEVIRITY;
        } else if (filterText.startsWith(">I")) {
            severityThreshold = 4;
            filterMode = FilterMode.SEVIRITY;
        } else if (filterText.startsWith(">W")) {
            severityThreshold = 5;
            filterMode = FilterMode.SEVIRITY;
        } else if (filterText.startsWith(">E")) {
            severityThreshold = 6;
            filterMode = FilterMode.SEVIRITY;
        } else {
            try {
                pattern = Pattern.compile(filterText);
                filterMode = FilterMode.REGEXP;
            } catch (Exception ex) {
                filterMode = FilterMode.ALPHA_BET;
                _log.info("text: " + filterText + " is not a regexp");
            }
        }
    }

    /**
     * Two passes give oldest-first order: slots from writeIndex to the end, then from 0 up to
     * writeIndex. Entries whose text is empty are skipped.
     */
    public String getAsString() {
        StringBuffer result = new StringBuffer();

        synchronized (LOCK) {
            for (int i = writeIndex; i < entries.length; i++) {
                String message = entries[i].toString();
                if (!message.isEmpty()) {
                    result.append(entries[i].toString());
                    result.append("\n");
                }
            }
            for (int i = 0; i < writeIndex; i++) {
                String message = entries[i].toString();
                if (!message.isEmpty()) {
                    result.append(entries[i].toString());
                    result.append("\n");
                }
            }
        }
        return result.toString();
    }

}
