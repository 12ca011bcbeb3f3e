package com.torlelin.image.agent;

import com.torlelin.image.ImageReference;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Shared data class for Image options. <br/>
 * <br/>
 * This class should be used together with the builder
 * {@link ImageOptionsBuilder}.
 * 
 */
class ImageOptionsData {

	/**
	 * All fields start as null or false except verbose; see the constructor.
	 */
	Rectangle region;
	Point location;
	Point startPoint;
	Point endPoint;
	boolean captureEnabled;
	boolean fullScreen;
	/**
	 * Enabled by default.
	 */
	boolean verbose;
	ImageReference reference;
	/**
	 * The search bounds.
	 */
	Rectangle bounds;
	/**
	 * Size of the result image
	 */
	Dimension size;
	/**
	 * Back-reference to the builder that owns this instance.
	 */
	final ImageOptionsBuilder builder;

	/**
	 * Created by {@link ImageOptionsBuilder}.
	 */
	ImageOptionsData(ImageOptionsBuilder builder) {
		this.builder = builder;
		this.region = null;
		this.location = null;
		this.startPoint = null;
		this.endPoint = null;
		this.captureEnabled = false;
		this.fullScreen = false;
		this.verbose = true;
		this.reference = null;
		this.bounds = null;
		this.size = null;
	}

}
