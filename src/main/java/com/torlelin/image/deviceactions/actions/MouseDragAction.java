/*
 * Atomic drag step that moves a touch to the recorded point through the device's reporter, but
 * only for left-button events.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class MouseDragAction extends InputAction {

	private static final long serialVersionUID = 3823796403352498690L;

	public MouseDragAction(Device deviceForExecution, MouseEvent pressedEvent, Point p) {
		super(deviceForExecution, pressedEvent, p);
		type = ActionType.MouseDrag;
	}

	@Override
	public boolean internalExecute(Device device) {
		MouseEvent mouseEvent = getMouseEvent();
		// Other buttons and reporter exceptions both give false; otherwise the move's own result
		// is returned, with PERFORM_SYNCHRONIZED_TOUCHES passed through from the superclass.
		if (SwingUtilities.isLeftMouseButton(mouseEvent)) {
			Point mouseP = getPoint();
			_log.trace("Mouse drag : " + mouseP.x + ", " + mouseP.y);
			try {
				return device.getReporter().touchMove(mouseP.x, mouseP.y, PERFORM_SYNCHRONIZED_TOUCHES);
			} catch (Exception exp) {
				return false;
			}
		}
		return false;
	}
}
