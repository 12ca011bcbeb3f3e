/*
 * Input action tagged with ActionMarker whose execution does nothing and reports success, so it
 * only carries event data.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.InputEvent;

public class PassiveAction extends InputAction implements ActionMarker{
	private static final long serialVersionUID = -7198414885913727765L;

	public PassiveAction(Device device, InputEvent event, Point pt) {
		super(device, event, pt);
	}

	@Override
	public boolean internalExecute(Device device) {
		//intended to do nothing
		return true;
	}
}
