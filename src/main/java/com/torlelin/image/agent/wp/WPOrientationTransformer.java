package com.torlelin.image.agent.wp;

import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Maps between the device's axes and a view turned by 90 degrees. Command points swap x and y and
 * mirror one axis against screenSize.width. Element bounds move and swap width and height. The
 * small protected methods are hooks that WPReverseOrientationTransformer overrides to mirror the
 * other axis.
 */
class WPOrientationTransformer implements WPTransformer {
	protected Dimension screenSize;
	
	public WPOrientationTransformer(Dimension screenSize) {
		// Keeps the longer side as width, so 480x800 becomes 800x480.
		this.screenSize = (screenSize.width > screenSize.height) ? screenSize : new Dimension(screenSize.height, screenSize.width);
	}
	
	@Override
	public BufferedImage rotateImage(BufferedImage image) {
		return ImageUtils.rotate(image, Rotation._90);
	}
	
	protected String transformXString(String x) {
		return x;
	}
	
	protected int transformRectX(int x) {
		return x;
	}
	
	protected int transformPointY(int y) {
		return y;
	}

	protected String transformYString(String y) {
		// Null stays null, and a non-numeric string throws NumberFormatException; with width 800,
		// "300" becomes "500".
		return (y == null) ? y : Integer.toString(transformRectY(Integer.parseInt(y)));
	}
	
	protected int transformPointX(int x) {
		return screenSize.width - x;
	}

	protected int transformRectY(int y) {
		return screenSize.width - y;
	}

	protected void transformPoint(Point point) {
		// With width 800, point (100,50) becomes (50,700); a null point is skipped.
		if (point != null) point.setLocation(transformPointY(point.y), transformPointX(point.x));
	}

	@Override
	public void transformCommand(WPCommandData command) {
		if (command == null) return;
		// The old values are saved first because x is overwritten before y is computed; x "100", y
		// "50" gives x "50", y "700".
		String x = command.x;
		String y = command.y;
		command.x = transformXString(y);
		command.y = transformYString(x);
		transformPoint(command.endPoint);
		transformPoint(command.screenCoordinates);
		transformPoint(command.startPoint);

		String scrollX = command.scrollX;
		String scrollY = command.scrollY;
		String scrollOffsetX = command.scrollOffsetX;
		String scrollOffsetY = command.scrollOffsetY;
		// Scroll fields swap the other way round: scrollX becomes width minus scrollY.
		command.scrollX = transformYString(scrollY);
		command.scrollY = transformXString(scrollX);
		command.scrollOffsetX = transformYString(scrollOffsetY);
		command.scrollOffsetY = transformXString(scrollOffsetX);
	}
		
	@Override
	public void transformElement(UiNode element, boolean deep) {
		if (element == null) return;
		Rectangle bounds = element.getVisibleBounds();
		if (bounds != null) {
			// With width 800, bounds (10,20,100x30) become (750,10,30x100).
			bounds.setLocation(transformRectY(bounds.y) - bounds.height, transformRectX(bounds.x));
	        bounds.setSize(bounds.height, bounds.width);
		}
        if (deep) {
        	// getChildren must not return null when deep is true.
        	for (UiNode child: element.getChildren()) {
        		transformElement(child, true);
        	}
        }
	}
}
