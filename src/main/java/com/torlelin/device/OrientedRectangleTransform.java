/*
 * Scales a rectangle and, when flipY is set, swaps its axes as FlipScaleRectangleTransform does,
 * but only if alwaysFlip is set or version does not start with "8". For example "8.1" keeps the
 * orientation and "9.0" flips it.
 */
package com.torlelin.device;

import com.torlelin.dumpsupport.RectangleTransform;

import java.awt.Dimension;
import java.awt.Rectangle;

public class OrientedRectangleTransform implements RectangleTransform {
	private double scale;
	private boolean flipY;
	private Dimension screenSize;
	private boolean alwaysFlip;
	private String version;

	public OrientedRectangleTransform(double scale, boolean flipY, Dimension screenSize, boolean alwaysFlip, String version) {
		this.scale = scale;
		this.flipY = flipY;
		this.screenSize = screenSize;
		this.alwaysFlip = alwaysFlip;
		this.version = version;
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
		
		// version is read only when flipY is true and alwaysFlip is false; it must be non-null in
		// that case.
		if (flipY && (alwaysFlip || !version.startsWith("8"))) {
			return new Rectangle((int) newY, (int) (screenSize.height - newX - newWidth), (int) newHeight, (int) newWidth);
		}
		return new Rectangle((int) newX, (int) newY, (int) newWidth, (int) newHeight);
	}

}
