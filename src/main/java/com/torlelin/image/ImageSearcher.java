/*
 * Background search thread that looks for an element's image patterns in a screenshot and writes
 * the result into a shared SearchOutcome. run() either collects matching regions and keeps the one
 * at the requested index, or only counts matches. cancel() flags the progress handle that run
 * creates, so it has an effect only during a full search that has already started.
 */
package com.torlelin.image;

import com.torlelin.logging.Log4jConfig;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

public class ImageSearcher extends SearchThread {

	List<ImageRegion> positions = null;
	DefaultProgressListener searchHandle = null;

	public ImageSearcher(DeviceControl deviceControl, ImageElement searchFor,
			BufferedImage image, Rectangle rectangle, int index,
			boolean count, SearchOutcome outcome, 
			boolean fullWindow, Rectangle searchRegion) {
		super(deviceControl, searchFor, image, rectangle, index, count, outcome, fullWindow, searchRegion, null, null);
		setName("Image Searcher");
	}

	@Override
	public void run() {
		if (listener != null) {
			listener.startRunning(this);
		}

		long start = System.currentTimeMillis();
		if (!countOnly) {
			searchHandle = new DefaultProgressListener();
			positions = ImageSearchService.searchRegions(element, image, index, searchRegion, searchHandle);
			// The region is kept only if the list is longer than index. imageFound is still true
			// when fewer regions exist: two hits with index 3 give found but no imageRegion.
			if (positions != null  && positions.size() > index) {
				outcome.imageRegion = positions.get(index);
			}
			outcome.imageFound = positions != null && positions.size() > 0;
		}
		else {
			outcome.imageCount = ImageSearchService.countMatches(image, element.getPatterns(), searchRegion);
			// Count mode leaves imageRegion unset and sets found from a non-zero count.
			outcome.imageFound = outcome.imageCount != 0;
		}
		long end = System.currentTimeMillis();

		Log4jConfig.getLogger(this).warn("#### Image finish - found: " + outcome.imageFound + ", time: "+(end-start));

		if (listener != null) {
			listener.finished(this, outcome);
		}
	}

	/**
	 * This does nothing before run has created the handle, or when only counting.
	 */
	public void cancel() {
		if (searchHandle != null) {
			searchHandle.cancelled = true;
		}
	}
	
	@Override
	public boolean isFound() {
		return outcome.imageFound;
	}

}
