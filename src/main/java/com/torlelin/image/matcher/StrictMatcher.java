/*
 * Accepts a location only where the template reproduces pixel for pixel. It first compares the
 * cached key-color points as whole ARGB ints, which rejects most locations cheaply. It then scans
 * the whole template area row by row with isSameRgb and adds one to the shared comparison count
 * for each passing pixel.
 */
package com.torlelin.image.matcher;

import com.torlelin.image.ImageUtils;
import com.torlelin.image.SearchResult;
import com.torlelin.image.TemplateImageApi;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Map;

public class StrictMatcher extends AbstractMatcher {

	static private StrictMatcher instance = null;

	static public StrictMatcher getInstance() {
		if (instance == null) instance = new StrictMatcher();
		return instance;
	}

	private StrictMatcher() {
	}

	@Override
	public SearchResult match(BufferedImage target, TemplateImageApi templateImage, Point imageLocation) {
		Iterator<Point> i = ((Map<String, Point>) templateImage.getCache()).values().iterator();

		// the key color pixels must match exactly
		if (!ImageUtils.fitsAt(templateImage.getImage(), imageLocation, target)) {
			return SearchResult.NOT_FOUND;
		}
		while (i.hasNext()) {
			Point p = i.next();
			// Plain != on the ints compares all four bytes, alpha included.
			if (templateImage.getImage().getRGB(p.x,p.y) != target.getRGB(imageLocation.x + p.x, imageLocation.y + p.y)) {
				return SearchResult.NOT_FOUND;
			}
		}

		// Now check all points of the template. Slow.
		for (int y=0; y<templateImage.getHeight(); y++) {
			for (int x=0; x<templateImage.getWidth(); x++) {
				// calculate position in target image
				int x1 = imageLocation.x + x;
				int y1 = imageLocation.y + y;
				// if the colors are not identical at this position
				int argb1 = templateImage.getImage().getRGB(x,y);
				int argb2 = target.getRGB(x1,y1);
				if (!ImageUtils.isSameRgb(argb1, argb2)) {
					return SearchResult.NOT_FOUND;
				}
				comparisonCount++;
			}
		}

		SearchResult result = new SearchResult();
		result.found = true;
		result.template = templateImage;
		result.location = imageLocation;

		return result;
	}

	@Override
	public String getName() {
		return "Strict";
	}

}
