package com.torlelin.imagestudio.input.events;

import com.torlelin.image.agent.HardwareKey;
import com.torlelin.imagestudio.ui.events.ButtonEvent;

import java.awt.Component;

/**
 * A hardware button event for a device screen (see ButtonEvent).
 */
public class DeviceMouseEvent extends ButtonEvent {
	private static final long serialVersionUID = 1L;

	public DeviceMouseEvent(Component source, int id, HardwareKey button) {
		super(source, id, button);
	}
}
