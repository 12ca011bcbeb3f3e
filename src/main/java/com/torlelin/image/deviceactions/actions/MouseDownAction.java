/*
 * Presses a touch at the event point on the device, but only when the recorded mouse event used
 * the left button.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class MouseDownAction extends InputAction {
	private static final long serialVersionUID = 5445848982561931494L;

	public MouseDownAction(Device device, MouseEvent mouseEvent, Point pt) {
		super(device, mouseEvent, pt);
		type = ActionType.MouseDown;
	}

	@Override
	public boolean internalExecute(Device device) {
		// Other buttons return false without touching the device. A reporter exception is logged
		// and also yields false.
		if (!SwingUtilities.isLeftMouseButton(getMouseEvent())) {
			return false;
		}
		Point loc = getPoint();
		try {
			_log.info("Mouse down : " + loc.x + ", " + loc.y);
			return device.getReporter().touchDown(loc.x, loc.y, PERFORM_SYNCHRONIZED_TOUCHES);

		} catch (Exception e) {
			_log.error("Failed to execute mouse press!", e);
			return false;
		} 
	}
}
