/*
 * Decides whether a template matches a full image at an offset by summing per-pixel color
 * distances in two passes. The first pass covers the sample points stored in the template's cache,
 * and the second covers every template pixel. Each pass rejects as soon as its running sum exceeds
 * a budget derived from the template's similarity. One lazily created instance is shared through
 * getInstance.
 */
package com.torlelin.image.matcher;

import com.torlelin.image.ImageUtils;
import com.torlelin.image.TemplateImageApi;
import com.torlelin.image.SearchResult;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Map;

public class SimpleMatcher  extends AbstractMatcher {

	private static SimpleMatcher instance = null;
	
	public static SimpleMatcher getInstance() {
		if (instance == null) {
			instance = new SimpleMatcher();
		}
		return instance;
	}
	
	private SimpleMatcher() {
	}
	
	/**
	 * Distance between black and white, used as the per-pixel unit of both rejection budgets.
	 */
	double maxDifference = ImageUtils.colorDistance(0, 0, 0, 255, 255, 255);

	/**
	 * Compares the template against the full image, first on its sample points and then on every pixel.
	 * 
	 * @param fullImg
	 *            the source image
	 * @param fileObj
	 *            the template to search for
	 * @param offsetPt
	 *            the offset of the template in the source image
	 * @return a found result, or SearchResult.NOT_FOUND
	 */
	@Override
	public SearchResult match(BufferedImage fullImg, TemplateImageApi fileObj, Point offsetPt) {

		@SuppressWarnings("unchecked")
		Collection<Point> points = ((Map<LicenseBase, Point>) fileObj.getCache()).values();

		if (!ImageUtils.fitsAt(fileObj.getImage(), offsetPt, fullImg))
			return SearchResult.NOT_FOUND;

		// Integer division: a similarity of 80 gives an accuracy of 98, so the budget is 2% of
		// maxDifference per sample point.
		int accuracy = 90 + fileObj.getSimilarity() / 10;
		double maxScore = points.size() * (maxDifference * ((100. - accuracy) / 100.));

		double score = 0;

		for (Point pt : points) {
			score += pixelScore(fileObj, fullImg, offsetPt, pt);
			if (score > maxScore) {
				return SearchResult.NOT_FOUND;
			}
		}

		// The full pass is looser: a similarity of 80 gives 96, allowing 4% per pixel.
		accuracy = 80 + fileObj.getSimilarity() / 5;

		maxScore = (fileObj.getWidth() * fileObj.getHeight() * (maxDifference * (100. - accuracy) / 100.));

		// The sum restarts, so sample points are counted again in the full pass.
		score = 0;

		for (int y = 0; y < fileObj.getHeight(); y++) {
			for (int x = 0; x < fileObj.getWidth(); x++) {
				score += pixelScore(fileObj, fullImg, offsetPt, new Point(x, y));
				if (score > maxScore) {
					return SearchResult.NOT_FOUND;
				}

			}
		}
		SearchResult result = new SearchResult();
		result.found = true;
		result.template = fileObj;
		result.location = offsetPt;
		return result;
	}

	private double pixelScore(TemplateImageApi fileObj, BufferedImage fullImg, Point offsetPt, Point pt) {

		// Alpha is masked off, so only the RGB channels are compared.
		int rgb1 = fileObj.getImage().getRGB(pt.x, pt.y) & 0xffffff;
		int r1 = ((rgb1 >> 16) & 0xFF);
		int g1 = ((rgb1 >> 8) & 0xFF);
		int b1 = (rgb1 & 0xFF);

		int rgb2 = fullImg.getRGB(offsetPt.x + pt.x, offsetPt.y + pt.y) & 0xffffff;
		int r2 = ((rgb2 >> 16) & 0xFF);
		int g2 = ((rgb2 >> 8) & 0xFF);
		int b2 = (rgb2 & 0xFF);

		double score = ImageUtils.colorDistance(r1, g1, b1, r2, g2, b2);

		return score;
	}

	@Override
	public String getName() {
		return "Simple";
	}

}
