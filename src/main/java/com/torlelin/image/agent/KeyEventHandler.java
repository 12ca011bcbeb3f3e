/*
 * Input and capture contract for a controlled device: touches down, move and up at destination
 * coordinates, hardware button press and release, typing or sending key events, and taking a
 * screen capture.
 */
package com.torlelin.image.agent;

import com.torlelin.device.screen.Screen;

import java.awt.event.KeyEvent;

public interface KeyEventHandler {

	/**
	 * Handles a press at the given destination coordinates
	 */
	public abstract boolean touchDown(int destX, int destY, boolean verbose);

	public abstract boolean touchUp(int destX, int destY, boolean verbose);

	public abstract boolean touchMove(int destX, int destY, boolean verbose);

	public abstract boolean buttonDown(HardwareKey type);

	public abstract boolean buttonUp(HardwareKey type);

	public abstract String typeKey(KeyEvent keyEvent);

	public abstract boolean sendKey(KeyEvent keyEvent);

	public abstract Screen captureScreen(boolean local);

}
