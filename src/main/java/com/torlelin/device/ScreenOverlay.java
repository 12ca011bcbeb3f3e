/*
 * Contract for an overlay that receives selection events, draws temporary rectangles and arrows,
 * and converts points between screen and raw coordinates. It also reports mouse position, mode
 * flags and an image for the disconnected state.
 */
package com.torlelin.device;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import com.torlelin.image.xpath.SelectionListener;

public interface ScreenOverlay extends SelectionListener{
	public void presentTemptRec(Rectangle r);
	
	public void presentTemptRec(Rectangle r, int delayFlashInMillis);

	public double presentTempArrow(final Point start, final Point end, boolean erase, boolean showAngle);
	
	public Point getScreenPoint(Point p);
	
	public Point getRawPoint(Point p);

	/** The mouse position over the overlay, or null when the mouse is elsewhere. */
	public Point getMousePosition();
	
	public boolean isHierarcyMode();
	
	public boolean isAlt();
	
	public boolean isInObjectSpy();

	public BufferedImage getDisconnectedImage();

	
}
