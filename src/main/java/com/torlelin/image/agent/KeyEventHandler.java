package com.torlelin.image.agent;

import com.torlelin.device.screen.Screen;

import java.awt.event.KeyEvent;

/**
 * Handles a hardware-key action at screen coordinates; each method reports success as a boolean.
 */
public interface KeyEventHandler {

	/**
	 * Handles a press at the given destination coordinates
	 */
	public abstract boolean press(int destX, int destY, boolean verbose);

	public abstract boolean release(int destX, int destY, boolean verbose);

	public abstract boolean repeat(int destX, int destY, boolean verbose);

	public abstract boolean supports(HardwareKey type);

	public abstract boolean isEnabled(HardwareKey type);

	public abstract String describe(KeyEvent keyEvent);

	public abstract boolean handles(KeyEvent keyEvent);

	public abstract Screen getScreen(boolean local);

}
