/*
 * Passes both matching and sample-point selection to the SimpleMatcher singleton, so it finds
 * exactly what SimpleMatcher finds and differs only in the name it reports. Its own single
 * instance is created on the first getInstance call.
 */
package com.torlelin.image.matcher;

import com.torlelin.image.SearchResult;
import com.torlelin.image.TemplateImageApi;

import java.awt.Point;
import java.awt.image.BufferedImage;

public class SizeToleranceMatcher extends AbstractMatcher {

	static private SizeToleranceMatcher instance = null;

	static public SizeToleranceMatcher getInstance() {
		if (instance == null) instance = new SizeToleranceMatcher();
		return instance;
	}

	private SizeToleranceMatcher() {
	}

	@Override
	public SearchResult match(BufferedImage target, TemplateImageApi pattern, Point location) {
	    return SimpleMatcher.getInstance().match(target, pattern, location);
	}

	@Override
	public String getName() {
		return "Size Tolerance";
	}

	@Override
	public Object getSamplePoints(TemplateImageApi templateImage) {
	    return SimpleMatcher.getInstance().getSamplePoints(templateImage);
	}
}
