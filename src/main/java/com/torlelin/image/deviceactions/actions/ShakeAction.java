/*
 * Shakes the device returned by getDevice and reports success unless that call throws.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

public class ShakeAction extends NoScreenDeviceAction {

	private static final long serialVersionUID = -5466570018460723808L;

	public ShakeAction(Device device) {
		super(device);
		this.type = ActionType.Shake;
	}

	@Override
	protected boolean internalExecute() {
		getDevice().shake();
		return true;
	}
	
	@Override
	public String getActionDescription() {
		return "Shake Device";
	}

}
