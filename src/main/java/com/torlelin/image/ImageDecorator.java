package com.torlelin.image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Draws a command's marks (region, click point, drag line, reference) on a copy of a screen image
 * for the report, then cuts it to the bounds and fits it into the requested size.
 */
public class ImageDecorator {

	public static BufferedImage decorate(BufferedImage image, Rectangle bounds, Dimension size, Rectangle region,
			Color color, Point location, Point startPoint, Point endPoint, boolean captureEnabled,
			boolean fullScreen, ImageReference reference) {
		if (image == null) {
			return null;
		}
		BufferedImage img = ImageDrawer.copyImage(image);
		Rectangle marked = region;
		// Without a region, the reference's size is marked around the click point.
		if (marked == null && reference != null && location != null && reference.getWidth() > 0 && reference.getHeight() > 0) {
			marked = new Rectangle(location.x - reference.getWidth() / 2, location.y - reference.getHeight() / 2,
					reference.getWidth(), reference.getHeight());
		}
		if (marked != null) {
			img = ImageDrawer.drawColoredRectangle(img, marked, color);
		}
		if (startPoint != null && endPoint != null) {
			img = ImageDrawer.drawArrowWithStyle(img, startPoint, endPoint, true, 8, color);
		} else if (location != null) {
			img = ImageDrawer.drawCrosshair(img, location, color);
		}
		if (reference != null && reference.getName() != null && marked != null) {
			Graphics2D g = img.createGraphics();
			g.setColor(color);
			g.drawString(reference.getName(), marked.x, Math.max(marked.y - 4, 12));
			g.dispose();
		}
		if (captureEnabled) {
			img = ImageDrawer.drawColoredRectangle(img, new Rectangle(0, 0, img.getWidth() - 1, img.getHeight() - 1), color);
		}
		if (!fullScreen && bounds != null) {
			Rectangle cut = bounds.intersection(new Rectangle(0, 0, img.getWidth(), img.getHeight()));
			if (!cut.isEmpty() && !cut.equals(new Rectangle(0, 0, img.getWidth(), img.getHeight()))) {
				img = img.getSubimage(cut.x, cut.y, cut.width, cut.height);
			}
		}
		if (size != null && (img.getWidth() > size.width || img.getHeight() > size.height)) {
			img = ImageUtils.fitInto(img, size.width, size.height);
		}
		return img;
	}
}
