/*
 * Base for atomic actions on a hardware key. It stores the key beside the input event so
 * aggregated button actions can read it from their first element.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.image.agent.HardwareKey;

import java.awt.event.InputEvent;

public abstract class ButtonEventAction extends AtomicAction implements ButtonHolder {
	private static final long serialVersionUID = -6872045557025571503L;

	protected HardwareKey button;
	
	ButtonEventAction(Device device, HardwareKey button, InputEvent event) {
		super(device, event);
		this.button = button;
	}

	@Override
	public HardwareKey getButton() {
		return button;
	}

	@Override
	public void setButton(HardwareKey button) {
		this.button = button;
	}

}
