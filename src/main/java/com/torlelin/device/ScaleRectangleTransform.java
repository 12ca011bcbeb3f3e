/*
 * Multiplies each coordinate and dimension by the scale and truncates with int casts; flipY and
 * screenSize are accepted but ignored. Example: scale 0.5 turns (3,5,7,9) into (1,2,3,4).
 */
package com.torlelin.device;

import com.torlelin.dumpsupport.RectangleTransform;

import java.awt.Dimension;
import java.awt.Rectangle;

class ScaleRectangleTransform implements RectangleTransform {
	private double scale;

	ScaleRectangleTransform(double scale, boolean flipY, Dimension screenSize) {
		this.scale = scale;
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

		return new Rectangle((int) newX, (int) newY, (int) newWidth, (int) newHeight);
	}
}
