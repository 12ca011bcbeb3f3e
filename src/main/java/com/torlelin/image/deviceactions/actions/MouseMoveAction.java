/*
 * Records mouse movement as an input action; executing it sends nothing to the device and reports
 * false.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.MouseEvent;

public class MouseMoveAction extends InputAction {

	private static final long serialVersionUID = 3823796403352498690L;

	public MouseMoveAction(Device device, MouseEvent mouseEvent, Point pt) {
		super(device, mouseEvent, pt);
		type = ActionType.MouseMove;
	}

	@Override
	public boolean internalExecute(Device device) {
		return false;
	}
}
