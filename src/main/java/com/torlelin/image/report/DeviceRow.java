/*
 * Holds one step of the manual report table: an event id, a description, a capture time and a map
 * from device serial to ScreenImage. Rows come from a LogicalActionEvent or a bare id, and
 * ReportOpenWorker also fills the map and overwrites time when loading a saved report. The
 * description is set once unless an update is forced, and it can be typed into key by key; each
 * mutator refreshes updatedAt.
 */
package com.torlelin.image.report;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.torlelin.logging.Log4jConfig;

public class DeviceRow {

	protected static Logger _log = Log4jConfig.getLogger(DeviceRow.class);

	public static final char BACKSPACE = '\b';
	int eventId;
	@SuppressWarnings("unused")
	InputEvent inputEvent;
	/**
	 * Null when the event constructor gets a null event; a ConcurrentHashMap from the event
	 * constructor and a HashMap from the id constructor.
	 */
	Map<String, ScreenImage> devices;
	private String description = null;
	/**
	 * Formatted at construction through the ManualReportManager singleton, so that instance must
	 * exist before any row is made.
	 */
	public String time = ManualReportManager.getInstance().timeFormat.format(new Date());

	public long createdAt = System.currentTimeMillis();
	public long updatedAt = System.currentTimeMillis();
	/**
	 * Set when a stored description starts with "Send text:"; nothing here clears it again.
	 */
	private boolean sendText = false;
	private boolean locked = false;

	public DeviceRow(LogicalActionEvent event) {
		if (event == null) {
			return;
		}
		eventId = event.eventId;
		devices = new ConcurrentHashMap<String, ScreenImage>();
		// ConcurrentHashMap accepts neither null keys nor null values
		if (event.deviceSerialNumber != null && event.screenImage != null) {
			devices.put(event.deviceSerialNumber, event.screenImage);
		}
		this.description = event.description;
	}

	public DeviceRow(int eventId) {
		this.eventId = eventId;
		devices = new HashMap<String, ScreenImage>();
		this.description = null;

	}

	public void setDescription(String description) {
		this.updateDescription(description, false);
		updatedAt = System.currentTimeMillis();
	}

	/**
	 * Stores only when forced or when no description exists yet, and returns true only then; an
	 * equal string returns false with no table refresh. E.g. after setDescription("Tap"),
	 * setDescription("Swipe") keeps "Tap", while updateDescription("Swipe", true) replaces it.
	 */
	public boolean updateDescription(String description, boolean forceUpdate) {
		if (description == null) {
			return false;
		}
		if (forceUpdate || this.description == null) {
			if (this.description != null && description != null && this.description.equals(description)) {
				return false;
			}
			if (description.startsWith("Send text:")) {
				sendText = true;
			}
			this.description = description;
			((ReportTableModel)ManualReportManager.getInstance().reportPanel.getPanel().getTable().getModel()).fireTableDataChanged();
			updatedAt = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	public String getDescription() {
		return description != null ? description : "";
	}

	public boolean isSendText() {
		return sendText;
	}

	public void appendKey(KeyEvent ke) {
		if (ke.getKeyChar() == BACKSPACE) {
			// Backspace drops the last character only while more than 11 remain, so a 12-character
			// description shrinks to 11 and then stays.
			if (description.length() > 11) {
				description = description.substring(0, description.length() - 1);
			}
		} else {
			description += ke.getKeyChar();
		}
		updatedAt = System.currentTimeMillis();

	}

	public boolean isLocked() {
		return locked;
	}

	public void lock() {
		locked = true;
		updatedAt = System.currentTimeMillis();
		
	}

	public Map<String, ScreenImage> getDevices() {
		return devices;
	}
}
