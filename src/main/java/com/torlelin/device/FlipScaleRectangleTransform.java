/*
 * Scales a rectangle by a fixed factor and, when flipY is set, swaps its axes. Example: scale 2,
 * rectangle (10,20,30,40) and screen height 1000 give (40, 1000-20-60=920, 80, 60). The int casts
 * truncate toward zero.
 */
package com.torlelin.device;

import com.torlelin.dumpsupport.RectangleTransform;

import java.awt.Dimension;
import java.awt.Rectangle;

class FlipScaleRectangleTransform implements RectangleTransform {
	private double scale;
	private boolean flipY;
	private Dimension screenSize;

	FlipScaleRectangleTransform(double scale, boolean flipY, Dimension screenSize) {
		this.scale = scale;
		this.flipY = flipY;
		this.screenSize = screenSize;
	}

	@Override
	public Rectangle transform(Rectangle r) {
		int x = r.x;
		int y = r.y;
		int width = r.width;
		int height = r.height;

		double newX = x * scale;
		double newY = y * scale;
		double newWidth = width * scale;
		double newHeight = height * scale;

		if (flipY) {
			// The scaled y becomes x, and x is measured back from the bottom of the screen; width
			// and height swap.
			return new Rectangle((int) newY, (int) (screenSize.height - newX - newWidth), (int) newHeight, (int) newWidth);
		}
		return new Rectangle((int) newX, (int) newY, (int) newWidth, (int) newHeight);
	}
}
