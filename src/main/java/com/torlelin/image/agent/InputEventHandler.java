package com.torlelin.image.agent;

import com.torlelin.device.screen.Screen;

import java.awt.event.KeyEvent;

/**
 * Receives the user's input events for a device screen: mouse and touch events in screen
 * coordinates, and key events; each event method reports whether it was handled.
 */
public interface InputEventHandler {

	boolean mouseDown(int x, int y, boolean touch);

	boolean mouseUp(int x, int y, boolean touch);

	boolean mouseMove(int x, int y, boolean touch);

	boolean touchStart(TouchEvent touchEvent);

	boolean touchEnd(TouchEvent touchEvent);

	/**
	 * Returns the text the key typed, or null when it typed none.
	 */
	String typeKey(KeyEvent keyEvent);

	boolean pressKey(KeyEvent keyEvent);

	Screen captureScreen(boolean withCursor);
}
