/*
 * Maps a rectangle into another coordinate space; IDENTITY returns the input as is.
 */
package com.torlelin.dumpsupport;

import java.awt.Rectangle;

public interface RectangleTransform {
	public static final RectangleTransform IDENTITY = new IdentityRectangleTransform();

	public Rectangle transform(Rectangle coordinates);
}
