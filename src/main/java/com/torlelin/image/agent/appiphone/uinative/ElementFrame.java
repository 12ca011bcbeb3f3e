/*
 * Holds an element's bounds, stacking order and focus; the defaults are null, -1 and false.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.awt.Rectangle;

public class ElementFrame {
	public Rectangle rec = null;
	public int zIndex = -1;
	public boolean focused;
}
