/*
 * Value holder for an element rectangle in web coordinates, plus scroll state, device pixel ratio
 * and an optional clip; the constructor sets every field except clip.
 */
package com.torlelin.device;

import java.awt.Rectangle;

public class WebCoordinates {

	Rectangle bounds = new Rectangle();
	int scrollOffset = 0;
	boolean scrolled = false;
	double devicePixelRatio = -1;
	/**
	 * Stays null until setClip; no getter reads it here.
	 */
	Rectangle clip = null;

	protected WebCoordinates(int x, int y, int width, int height, boolean scrolled, int scrollOffset,
			double devicePixelRatio) {
		this.bounds.x = x;
		this.bounds.y = y;
		this.bounds.width = width;
		this.bounds.height = height;
		this.devicePixelRatio = devicePixelRatio;
		this.scrolled = scrolled;
		this.scrollOffset = scrollOffset;
	}

	protected boolean isScrolled() {
		return scrolled;
	}

	protected void setClip(Rectangle clip) {
		this.clip = clip;
	}

	public int getWidth() {
		return bounds.width;
	}

	public int getHeight() {
		return bounds.height;
	}

	/**
	 * Returns the internal rectangle, so a caller's changes alter this object.
	 */
	public Rectangle getBounds() {
		return this.bounds;
	}

	public int getY() {
		return bounds.y;
	}

	public int getX() {
		return bounds.x;
	}

	public double getDevicePixelRatio() {
		return devicePixelRatio;
	}

	public int getScrollOffset() {
		return this.scrollOffset;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Web Coordinate system, ");
		builder.append("rectangel: " + this.bounds + ", ");
		// Leaves out devicePixelRatio and clip.
		builder.append(this.scrolled ? "is scrolled by " + this.scrollOffset : "not scrolled");
		return builder.toString();
	}

}
