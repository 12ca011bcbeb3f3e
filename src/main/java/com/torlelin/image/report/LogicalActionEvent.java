/*
 * Carries an event id, a description and an optional device serial and screenshot into the
 * DeviceRow constructor.
 */
package com.torlelin.image.report;

import com.torlelin.device.Device;

public class LogicalActionEvent {

	int eventId;

	String description;

	String deviceSerialNumber;

	ScreenImage screenImage;

	public LogicalActionEvent(int eventId, String description) {
		this(eventId, description, null, null);
	}

	public LogicalActionEvent(int eventId,String description,Device device,ScreenImage screenImage) {
		this.eventId = eventId;
		this.description = description;
		this.screenImage = screenImage;
		// With no device, the serial stays null, and DeviceRow then adds no map entry.
		this.deviceSerialNumber = device != null ? device.getDeviceInfo().getSerialNumber() : null;
	}
}
