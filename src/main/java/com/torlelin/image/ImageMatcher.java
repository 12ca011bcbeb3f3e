/*
 * Contract for a template-matching strategy: it searches a screen dump for a template near a last
 * click point, counts comparisons, and can be reset.
 */
package com.torlelin.image;

import java.awt.Point;
import java.awt.image.BufferedImage;

public interface ImageMatcher {
	public SearchResult match(BufferedImage dump, TemplateImageApi template, Point lastClickPoint);
	public Object getSamplePoints(TemplateImageApi elem);
	public long getComparisonCount();
	public void reset();
	public String getName();
}
