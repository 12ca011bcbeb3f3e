package com.torlelin.image.matcher;

import com.torlelin.image.ImageUtils;
import com.torlelin.image.TemplateImageApi;
import com.torlelin.image.SearchResult;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class SimilarityMatcher extends AbstractMatcher {
	
	private static SimilarityMatcher	instance	= null;
	
	public static SimilarityMatcher getInstance() {
		if (instance == null) {
			instance = new SimilarityMatcher();
		}
		return instance;
	}
	
	private Color	ignoredColor;
	
	private SimilarityMatcher() {
	}
	
    /** 
     * @param fullImg The source image
     * @param Object The image that you want to search for
     * @param pt
     * The offset in the source image at which the image that you want to search for is compared
     *  
     * @return A found result if the template Object is inside the fullImg, SearchResult.NOT_FOUND otherwise
     */
	@Override
	public final synchronized SearchResult match(BufferedImage fullImg, TemplateImageApi Object, Point pt) {
		// Tolerance 100 gives 0, tolerance 0 gives 0.25; values below 0 are clamped to 0.25 by the
		// check below.
		double tolerance = (100 - Object.getSimilarity()) / 400.;
		if (tolerance * 4 > 1) {
			tolerance = 1 / 4.;
		}
		
		// Does it fits?
		if (!ImageUtils.fitsAt(Object.getImage(), pt, fullImg)) {
			return SearchResult.NOT_FOUND;
		}
		
		// high priority
		@SuppressWarnings("unchecked")
		HashMap<LicenseBase, Point[]> map = (HashMap<LicenseBase, Point[]>) Object.getCache();
		Point[] high = map.get(LicenseBase._9);
		
		if (high == null || high.length == 0) {
			return SearchResult.NOT_FOUND;
		}
		
		double sum = 0; // running sum of the pixel differences
		// Early-exit budget: the running sum may average at most tolerance per high-priority
		// point.
		double maxF1 = tolerance * high.length;
		for (Point point : high) {
			sum += pixelSimilarity(Object.getImage().getRGB(point.x, point.y), fullImg.getRGB(pt.x + point.x, pt.y + point.y));
			if (sum > maxF1) {
				return SearchResult.NOT_FOUND;
			}
		}
		double f1 = sum / high.length; // F1 factor in the computing
		
		// center
		Point[] center = map.get(LicenseBase.CENTER);
		if (center == null || center.length == 0) {
			return SearchResult.NOT_FOUND;
		}
		// The budget triples for the center stage and covers the high points too, because sum
		// keeps accumulating across stages.
		double maxF2 = tolerance * 3 * (high.length + center.length);
		for (Point point : center) {
			sum += pixelSimilarity(Object.getImage().getRGB(point.x, point.y), fullImg.getRGB(pt.x + point.x, pt.y + point.y));
			if (sum > maxF2) {
				return SearchResult.NOT_FOUND;
			}
		}
		double f2 = sum / (high.length + center.length); // F2 factor in the computing
		
		// others
		Point[] others = map.get(LicenseBase.OTHERS);
		// With no OTHERS region, the match succeeds on the first two stages alone.
		if (others == null || others.length == 0) {
			SearchResult result = new SearchResult();
			result.found = true;
			result.template = Object;
			result.location = pt;
			return result;
		}
		// Budget for the final stage is four times tolerance per sampled point, across all three
		// regions.
		double maxF3 = tolerance * 4 * (high.length + center.length + others.length);
		for (Point point : others) {
			sum += pixelSimilarity(Object.getImage().getRGB(point.x, point.y), fullImg.getRGB(pt.x + point.x, pt.y + point.y));
			if (sum > maxF3) {
				return SearchResult.NOT_FOUND;
			}
		}
		double f3 = sum / (high.length + center.length + others.length); // F3 factor in the computing
		System.out.println("F1: " + f1);
		System.out.println("F2: " + f2);
		System.out.println("F3: " + f3);
		// Unlike the early return above, this path leaves location unset.
		SearchResult result = new SearchResult();
		result.found = true;
		result.template = Object;
		return result;
	}
	
	/**
	 * Returns the RGB distance as a fraction of sqrt(3)*256, so identical colors give 0 and the
	 * result stays below 1.
	 */
	public static double colorSimilarity(int bg, int im) {
		double maxDistance = Math.sqrt(3) * 256;
		double r = Math.abs((bg & 0xff) - (im & 0xff));
		// Channels are subtracted before shifting, so the difference keeps the channel's scale
		// until the shift brings it back to 0..255.
		double g = (Math.abs((bg & 0xff00) - (im & 0xff00))) >> 8;
		double b = (Math.abs((bg & 0xff0000) - (im & 0xff0000))) >> 16;
		return (1 - (maxDistance - Math.sqrt(r * r + g * g + b * b)) / maxDistance);
	}
	
	/**
	 * @param fullImg The source image
	 * @param Object The image that you want to search for
	 * @param ignored
	 * The color that you want to ignored when match the images. If one of the colors of  the fullImg and Object
	 * is ignored, then function automatic treat the differences of colors are 0
	 *  
	 * @return A found result if the template Object is inside the fullImg, SearchResult.NOT_FOUND otherwise
	 */
	public final synchronized SearchResult matchIgnoringColor(BufferedImage fullImg, TemplateImageApi Object, Color ignored) {
		// The ignored color is held in a field for pixelSimilarity to read; the finally block
		// clears it, so a later plain match does not inherit it.
		this.ignoredColor = ignored;
		try {
			// Only offset (0,0) is compared.
			return match(fullImg, Object, new Point(0, 0));
		} finally {
			this.ignoredColor = null;
		}
	}
	
	@Override
	public final String getName() {
		return "Similarity";
	}
	
	/*
	 * Select points used to sample the images.
	 * 
	 * Returns a map from sampling region to its points: a high-priority block around the center,
	 * the center region and, if the image is large enough, the remaining points.
	 */
	@Override
	public Object getSamplePoints(TemplateImageApi fileObject) {
		
		int centerX = fileObject.getWidth() / 2;
		int centerY = fileObject.getHeight() / 2;
		
		int minX = Math.max(centerX - 1, 0);
		int minY = Math.max(centerY - 1, 0);
		int maxX = Math.min(centerX + 1, fileObject.getWidth() - 1);
		int maxY = Math.min(centerY + 1, fileObject.getHeight() - 1);
		
		HashMap<LicenseBase, Point[]> sampleMap = new HashMap<LicenseBase, Point[]>();
		
		// find points in the center
		Point[] high = collectPoints(minX, minY, maxX, maxY);
		sampleMap.put(LicenseBase._9, high);
		
		if (high.length == 0) {
			// bail, too small
			return sampleMap;
		}
		
		// Since centerX is width/2, this region spans the whole template, minus the high block.
		int CenterMinX = Math.max(centerX - fileObject.getWidth() / 2, 0);
		int CenterMinY = Math.max(centerY - fileObject.getHeight() / 2, 0);
		int CenterMaxX = Math.min(centerX + fileObject.getWidth() / 2, fileObject.getWidth() - 1);
		int CenterMaxY = Math.min(centerY + fileObject.getHeight() / 2, fileObject.getHeight() - 1);
		
		// points of the center region
		Point[] centers = collectPoints(CenterMinX, CenterMinY, CenterMaxX, CenterMaxY, high);
		sampleMap.put(LicenseBase.CENTER, centers);
		
		// Stops when center and high already account for every pixel, leaving no OTHERS entry,
		// which match treats as success.
		if (centers.length == 0 || (centers.length + high.length) >= (fileObject.getWidth() * fileObject.getHeight())) {
			// bail, too small to do deeper detection
			return sampleMap;
		}
		
		// points of the whole image
		Point[] extra = collectPoints(0, 0, fileObject.getWidth() - 1, fileObject.getHeight() - 1, centers, high);
		sampleMap.put(LicenseBase.OTHERS, extra);
		
		return sampleMap;
	}
	
	/**
	 * Collects every point in the inclusive rectangle, in row-major order, skipping points found
	 * in any exclude array.
	 */
	private static Point[] collectPoints(int minX, int minY, int maxX, int maxY, Point[]... excludePoints) {
		
		ArrayList<Point> list = new ArrayList<Point>();
		// One Point is reused for probing and cloned before storing.
		Point temp = new Point();
		
		for (int y = minY; y <= maxY; y++) {
			nextX:
			for (int x = minX; x <= maxX; x++) {
				temp.setLocation(x, y);
				// The continue advances to the next x, so an excluded point is not added below.
				for (Point[] excludes : excludePoints) {
					if (containsPoint(temp, excludes)) {
						continue nextX;
					}
				}
				list.add((Point) temp.clone());
			}
		}
		
		return list.toArray(new Point[0]);
	}
	
	private static boolean containsPoint(Point pt, Point[] array) {
		// Binary search assumes the array is sorted by PointComparator.
		return Arrays.binarySearch(array, pt, new PointComparator()) >= 0;
	}
	
	/**
	 * Pixels matching the ignored color count as a perfect match (0).
	 */
	private double pixelSimilarity(int around, int bg) {
		if (ignoredColor != null) {
			if (ignoredColor.equals(new Color(around)) || ignoredColor.equals(new Color(bg))) {
				return 0;
			}
		}
		return colorSimilarity(around, bg);
	}

}
