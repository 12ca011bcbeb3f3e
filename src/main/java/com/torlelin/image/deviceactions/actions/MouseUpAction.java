/*
 * Releases the touch at the event point for left-button events, mirroring the mouse-down action.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class MouseUpAction extends InputAction {
	private static final long serialVersionUID = -1279252252399351896L;

	public MouseUpAction(Device device, MouseEvent mouseEvent, Point pt) {
		super(device, mouseEvent, pt);
		type = ActionType.MouseUp;
	}

	@Override
	public boolean internalExecute(Device device) {
		if (!SwingUtilities.isLeftMouseButton(getMouseEvent())) {
			return false;
		}
		Point loc = getPoint();
		try {
			_log.info("Mouse up : " + loc.x + ", " + loc.y);
			return device.getReporter().touchUp(loc.x, loc.y, PERFORM_SYNCHRONIZED_TOUCHES);
		} catch (Exception e) {
			return false;
		}
	}
}
