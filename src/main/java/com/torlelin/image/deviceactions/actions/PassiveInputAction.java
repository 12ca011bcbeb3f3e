/*
 * Marked input action that sends no device command; execution succeeds, and the event point and
 * collected data stay available.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.InputEvent;

public class PassiveInputAction extends InputAction implements ActionMarker{
	private static final long serialVersionUID = -7198414885913727765L;

	public PassiveInputAction(Device device, InputEvent event, Point pt) {
		super(device, event, pt);
	}

	@Override
	public boolean internalExecute(Device device) {
		//intended to do nothing
		return true;
	}
}
