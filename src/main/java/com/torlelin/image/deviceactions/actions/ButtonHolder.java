/*
 * Lets callers read and replace the hardware key of an action.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.image.agent.HardwareKey;

public interface ButtonHolder {
	public HardwareKey getButton();

	public void setButton(HardwareKey button);
}
