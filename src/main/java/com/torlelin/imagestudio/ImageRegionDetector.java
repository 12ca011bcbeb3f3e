/*
 * Grows a rectangle outward over an image until each of its four border lines is uniform in colour
 * and its interior holds a pixel unlike its top-left corner, then optionally pulls each side back
 * in while the new border stays uniform. findRegion drives the loop. The expand and shrink helpers
 * move one side by one pixel in the shared region field. The edge checks compare neighbouring
 * pixels along a side through colorsMatch, which passes straight to ImageUtils.isSimilarColor.
 * Callers read the result from getRegion after start or findRegion returns true.
 */
package com.torlelin.imagestudio;

import com.torlelin.image.ImageUtils;
import com.torlelin.image.ScanStats;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class ImageRegionDetector {
	protected BufferedImage image;
	protected Rectangle region;
	/**
	 * Upper bound on width times height; the default 5000 admits 70x71 (4970) but not 71x71
	 * (5041).
	 */
	private int maxSize = 5000;
	/**
	 * Three tolerances handed to the colour comparison when checking region edges; the interior
	 * scan uses its own fixed 50, 150 and 300.
	 */
	private int edgeToleranceNear = 30;
	private int edgeToleranceMid = 90;
	private int edgeToleranceFar = 180;
	
	public ImageRegionDetector(BufferedImage image, Rectangle region) {
		this.image = image;
		// The caller's rectangle is copied so the search never moves it; getRegion returns this
		// internal copy itself.
		this.region = (Rectangle)region.clone();
	}

	public ImageRegionDetector(BufferedImage image, Rectangle region, int maxSize, int edgeToleranceNear, int edgeToleranceMid, int edgeToleranceFar) {
		this.image = image;
		this.region = (Rectangle)region.clone();
		this.edgeToleranceNear = edgeToleranceNear;
		this.edgeToleranceMid = edgeToleranceMid;
		this.edgeToleranceFar = edgeToleranceFar;
		this.maxSize = maxSize;
	}

	public ImageRegionDetector(BufferedImage image, Rectangle region, int maxSize) {
		this.image = image;
		this.region = (Rectangle)region.clone();
		this.maxSize = maxSize;
	}

	public boolean start() {
		return findRegion(true);
	}
	
	/**
	 * Returns true once a region has uniform edges and a differing interior pixel. Returns false
	 * when an expansion hits the image edge or maxSize, when the region grows past the image, or
	 * on any exception, which is logged.
	 */
	public boolean findRegion(boolean shrink) {
		try {
			// Runs while the whole rectangle lies inside the image; the right and bottom tests are
			// strict because those edge checks read the column and row just beyond it.
			while (region.x >= 0 && region.y >= 0 && region.x + region.width < image.getWidth() && region.y + region.height < image
					.getHeight()) {
				
				int color = -1;
				try {
					// The top-left pixel is the reference colour for this pass's interior scan.
					color = image.getRGB(region.x, region.y);
				} catch (Exception e) {
					System.out.println(image.toString() + ", x: " + region.x + ", y: " + region.y);
					return false;
				}
				// A failing side grows by one pixel and the pass restarts, so sides settle in the
				// order top, bottom, left, right; a side that cannot grow ends the search with
				// false.
				if (!isTopEdgeUniform()) {
					if (expandUp()) {
						continue;
					}
					return false;
				}
				if (!isBottomEdgeUniform()) {
					if (expandDown()) {
						continue;
					}
					return false;
				}
				if (!isLeftEdgeUniform()) {
					if (expandLeft()) {
						continue;
					}
					return false;
				}
				if (!isRightEdgeUniform()) {
					if (expandRight()) {
						continue;
					}
					return false;
				}

				// Unreadable pixels are skipped, and the first pixel unlike the corner colour ends
				// the search successfully.
				for (int y = region.y; y < region.y + region.height; y++) {
					for (int x = region.x; x < region.x + region.width; x++) {
						try {
							if (colorsMatch(color, image.getRGB(x, y), null, 50, 150, 300)) {
								continue;
							}
						} catch (Exception e) {
							continue;
						}
						// Each pass tries to pull every side in by one, and a side whose new edge
						// is not uniform is pushed back out. The loop stops after a pass in which
						// no side kept its shrink; expanded here means a side stayed shrunk.
						if(shrink) {
							// shrink until we give up
							while (true) {
								boolean expanded = false;
								
								if(shrinkTop()) {
									if (!isTopEdgeUniform()) {
										expandUp();
									} else {
										expanded = true;
									}
								}
								if(shrinkBottom()) {
									if (!isBottomEdgeUniform()) {
										expandDown();
									} else {
										expanded = true;
									}
								}
								if(shrinkLeft()) {
									if (!isLeftEdgeUniform()) {
										expandLeft();
									} else {
										expanded = true;
									}
								}
								if(shrinkRight()) {
									if (!isRightEdgeUniform()) {
										expandRight();
									} else {
										expanded = true;
									}
								}
								
								if(!expanded) {
									break;
								}
							}
						}
						return true;
					}
				}
				// The interior matched the corner everywhere, so the rectangle grows one pixel on
				// every side, e.g. 10x10 at (5,5) becomes 12x12 at (4,4), and the next pass
				// rechecks the edges.
				region.x--;
				region.y--;
				region.height += 2;
				region.width += 2;
			}
			return false;
		} catch (Exception e) {
			ErrorReporter.getInstance().logException(e);
			return false;
		}
	}

	/**
	 * At row 0 nothing changes. When the larger area breaks maxSize, the growth is kept and false
	 * is returned, which ends findRegion; the other expand methods behave the same way.
	 */
	protected boolean expandUp() {
		if (region.y == 0) {
			return false;
		}
		region.y--;
		region.height++;
		
		if(!withinMaxSize()) {
			return false;
		}
		return true;
	}

	/**
	 * Refuses at height 3, the smallest height any shrink allows.
	 */
	protected boolean shrinkTop() {
		if (region.height == 3) {
			return false;
		}
		region.y++;
		region.height--;
		return true;
	}

	/**
	 * Walks the first row left to right, comparing each pixel with its left neighbour (the first
	 * pixel with itself) under one shared ScanStats, and fails at the first dissimilar pair.
	 */
	protected boolean isTopEdgeUniform() {
		if (region.x < 0 || region.y < 0 || region.x >= image.getWidth() || region.y >= image.getHeight()) {
			return false;
		}
		int color1;
		int color2 = image.getRGB(region.x, region.y);
		ScanStats stats = new ScanStats();
		for (int x = region.x; x < region.x + region.width; x++) {
			color1 = color2;
			color2 = image.getRGB(x, region.y);
			if(!colorsMatch(color1, color2, stats, edgeToleranceNear, edgeToleranceMid, edgeToleranceFar)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Refuses when y + height already reaches the last row index, e.g. image height 100, y 90,
	 * height 9 gives 99 >= 99.
	 */
	protected boolean expandDown() {
		if (region.y + region.height >= image.getHeight() - 1) {
			return false;
		}
		region.height++;
		
		if(!withinMaxSize()) {
			return false;
		}
		
		return true;
	}

	protected boolean shrinkBottom() {
		if (region.height == 3) {
			return false;
		}
		region.height--;
		return true;
	}
	
	/**
	 * Checks the row at y + height, just below the rectangle, neighbour by neighbour. It fails
	 * without reading when that row is the last image row or beyond, or when height is below 1.
	 */
	protected boolean isBottomEdgeUniform() {
		if (region.x < 0 || region.x >= image.getWidth() || region.y + region.height + 1 >= image.getHeight()
				|| region.height < 1) {
			return false;
		}
		int color1;
		int color2 = image.getRGB(region.x, region.y + region.height);
		ScanStats stats = new ScanStats();
		for (int x = region.x; x < region.x + region.width; x++) {
			color1 = color2;
			color2 = image.getRGB(x, region.y + region.height);
			if(!colorsMatch(color1, color2, stats, edgeToleranceNear, edgeToleranceMid, edgeToleranceFar)) {
				return false;
			}
		}
		return true;
	}

	protected boolean expandLeft() {
		if (region.x == 0) {
			return false;
		}
		region.x--;
		region.width++;

		if(!withinMaxSize()) {
			return false;
		}

		return true;
	}

	protected boolean shrinkLeft() {
		if (region.width == 3) {
			return false;
		}
		region.x++;
		region.width--;
		return true;
	}

	protected boolean withinMaxSize() {
		return region.width * region.height < maxSize;
	}

	/**
	 * Same neighbour comparison as the top edge, down the rectangle's first column.
	 */
	protected boolean isLeftEdgeUniform() {
		if (region.x < 0 || region.y < 0 || region.x >= image.getWidth() || region.y >= image.getHeight()) {
			return false;
		}
		int color1;
		int color2 = image.getRGB(region.x, region.y);
		ScanStats stats = new ScanStats();
		for (int y = region.y; y < region.y + region.height; y++) {
			color1 = color2;
			color2 = image.getRGB(region.x, y);
			if(!colorsMatch(color1, color2, stats, edgeToleranceNear, edgeToleranceMid, edgeToleranceFar)) {
				return false;
			}
		}
		return true;
	}

	protected boolean expandRight() {
		if (region.x + region.width >= image.getWidth() - 1) {
			return false;
		}
		region.width++;
		
		if(!withinMaxSize()) {
			return false;
		}
		
		return true;
	}

	protected boolean shrinkRight() {
		if (region.width == 3) {
			return false;
		}
		region.width--;
		return true;
	}

	/**
	 * Checks the column at x + width, just right of the rectangle, pixel by pixel down its height.
	 */
	protected boolean isRightEdgeUniform() {
		if (region.x + region.width < 0 || region.y < 0) {
			return false;
		}
		int color1;
		int color2 = image.getRGB(region.x + region.width, region.y);
		ScanStats stats = new ScanStats();
		for (int y = region.y; y < region.y + region.height; y++) {
			color1 = color2;
			color2 = image.getRGB(region.x + region.width, y);
			if(!colorsMatch(color1, color2, stats, edgeToleranceNear, edgeToleranceMid, edgeToleranceFar)) {
				return false;
			}
		}
		return true;
	}

	public boolean colorsMatch(int expected, int rgb, ScanStats stats, int t1, int t2, int t3) {
		return ImageUtils.isSimilarColor(expected, rgb, t1, t2, t3, stats);
	}

	public Rectangle getRegion() {		
		return region;
	}

	/**
	 * Stores the given rectangle directly, so later searches move the caller's object.
	 */
	public void setRegion(Rectangle region) {
		this.region = region;
	}

}
