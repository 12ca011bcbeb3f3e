package com.torlelin.capture.frame;

/**
 * Geometry and orientation of one frame. Rate stays null when the producer gave none, as CaptureFrame's
 * shortest constructor does.
 */
public final class FrameConfig {

	private int width;
	private int height;
	private int orientation;
	private Integer rate;

	public FrameConfig(int aWidth, int aHeight, int theOrientation, Integer aRate) {
		width = aWidth;
		height = aHeight;
		orientation = theOrientation;
		rate = aRate;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getOrientation() {
		return orientation;
	}

	public Integer getRate() {
		return rate;
	}
	
}
