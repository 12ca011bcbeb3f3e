package com.torlelin.imagestudio.ui.events;

import com.torlelin.image.agent.HardwareKey;

import java.awt.Component;
import java.awt.event.MouseEvent;

/**
 * A press or release of a device's hardware button, delivered like a mouse event so the screen's
 * mouse handling can turn it into a button action.
 */
public class ButtonEvent extends MouseEvent {
	private static final long serialVersionUID = 1L;

	public final HardwareKey button;

	/** id is MouseEvent.MOUSE_PRESSED or MouseEvent.MOUSE_RELEASED. */
	public ButtonEvent(Component source, int id, HardwareKey button) {
		super(source, id, System.currentTimeMillis(), 0, 0, 0, 1, false, MouseEvent.NOBUTTON);
		this.button = button;
	}
}
