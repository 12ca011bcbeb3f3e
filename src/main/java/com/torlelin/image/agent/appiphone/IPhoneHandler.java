package com.torlelin.image.agent.appiphone;

import java.awt.Point;

/**
 * Typing on an iOS device at a point of its screen.
 */
public interface IPhoneHandler {

	public void tapAtPoint(Point point, boolean pasteWithTyping, int clickDownTime);

	public void typeCharacters(int backspaces, String text, int clickDownTime, Point point, int taps, boolean pasteWithTyping);
}
