/*
 * Replays pressing a hardware key through the device's reporter.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.image.agent.HardwareKey;

import java.awt.event.InputEvent;

public class ButtonDownAction extends ButtonEventAction {

	private static final long serialVersionUID = 6841891174498740244L;

	public ButtonDownAction(Device device, HardwareKey button, InputEvent event) {
		super(device, button, event);
		this.type = ActionType.ButtonDown;
	}

	@Override
	public boolean internalExecute(Device device) {
		try {
			// Any exception from the reporter is swallowed and reported as a failed execution.
			return device.getReporter().buttonDown(button);
		} catch (Exception e) {
			return false;
		}
	}
}
