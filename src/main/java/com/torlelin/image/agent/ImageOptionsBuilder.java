package com.torlelin.image.agent;

import com.torlelin.image.ImageReference;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Builder for {@link ImageOptionsData}.<br/>
 * <br/>
 * Each call of {@link #build()} creates a new {@link ScreenshotRenderer}
 * from the collected options.
 * 
 */
public class ImageOptionsBuilder {
	private final ImageOptionsData options;

	public ImageOptionsBuilder() {
		options = new ImageOptionsData(this);
	}

	/**
	 * Sets the region. A copy of the given rectangle is kept.
	 */
	public ImageOptionsBuilder setRegion(Rectangle region) {
		// Cloned so later changes to the caller's rectangle do not alter the options.
		this.options.region = region == null ? null : (Rectangle) region.clone();
		return this;
	}

	/**
	 * Sets the location. A copy of the given point is kept.
	 */
	public ImageOptionsBuilder setLocation(Point location) {
		this.options.location = location == null ? null : (Point) location.clone();
		return this;
	}

	/**
	 * Sets the start point. A copy of the given point is kept.
	 */
	public ImageOptionsBuilder setStartPoint(Point startPoint) {
		this.options.startPoint = startPoint == null ? null : (Point) startPoint.clone();
		return this;
	}

	/**
	 * Sets the end point. A copy of the given point is kept.
	 */
	public ImageOptionsBuilder setEndPoint(Point endPoint) {
		this.options.endPoint = endPoint == null ? null : (Point) endPoint.clone();
		return this;
	}

	public ImageOptionsBuilder setCaptureEnabled(boolean isCaptureEnabled) {
		this.options.captureEnabled = isCaptureEnabled;
		return this;
	}

	public ImageOptionsBuilder setFullScreen(boolean isFullScreen) {
		this.options.fullScreen = isFullScreen;
		return this;
	}

	public ImageOptionsBuilder setVerbose(boolean isVerbose) {
		this.options.verbose = isVerbose;
		return this;
	}

	/**
	 * Sets the reference. A copy of the given reference is kept.
	 */
	public ImageOptionsBuilder setReference(ImageReference ref) {
		// Keeps only name, width and height; other fields of the given reference are not carried
		// over.
		this.options.reference = ref == null ? null : ImageReference.builder().name(ref.getName())
				.width(ref.getWidth()).height(ref.getHeight()).build();
		return this;
	}

	/**
	 * Sets the search bounds.
	 */
	public ImageOptionsBuilder setBounds(int x, int y, int width, int height) {
		// Replaces any previous bounds; no check is made for negative sizes.
		this.options.bounds = new Rectangle(x, y, width, height);
		return this;
	}

	/**
	 * Size of the result image
	 */
	public ImageOptionsBuilder setSize(int width2, int height2) {
		this.options.size = new Dimension(width2, height2);
		return this;
	}

	/**
	 * Every renderer built here shares the same options object, so setters called after build also
	 * change renderers already built.
	 */
	public ScreenshotRenderer build() {
		return new ScreenshotRenderer(this.options);
	}

}
