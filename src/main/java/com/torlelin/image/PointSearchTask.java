/*
 * Worker that matches templates at one offset in an ImageScanner's image. A template is tried only
 * if it fits and its center is unoccupied. When finished it sets done, decrements the shared
 * TaskCounter and wakes waiters, all under the scanner's lock.
 */
package com.torlelin.image;

import java.awt.Point;
import java.util.ArrayList;

class PointSearchTask implements Runnable {

	ArrayList<TemplateImageApi> points;
	public Point offset;

	TemplateImageApi failedPoint = null;
	RuntimeException failure;
	boolean enabled = false;
	ImageScanner searchContext;
	public ArrayList<SearchResult> results = new ArrayList<SearchResult>();
	public boolean done = false;
	/**
	 * Must be set before run, which decrements it.
	 */
	public TaskCounter counter = null;
	int id;

	public PointSearchTask(ArrayList<TemplateImageApi> points, Point offset, boolean enabled,
			ImageScanner searchContext, int id) {
		this.points = points;
		this.offset = offset;
		this.enabled = enabled;
		this.searchContext = searchContext;
		this.id = id;
	}

	@Override
	public void run() {
		for (TemplateImageApi p : points) {
			ImageMatcher matcher = p.getFilterType();

			// skip templates that don't fit the region or whose center is already covered
			if (searchContext.isInside(offset, p.getWidth(), p.getHeight())
					&& !searchContext.isOccupied(new Point(offset.x + p.getWidth() / 2, offset.y + p.getHeight() / 2))) {
				try {
					SearchResult result = matcher.match(searchContext.getImage(), p, offset);
					results.add(result);
				} catch (RuntimeException e) {
					failedPoint = p;
					failure = e;
				}
			}
		}
		synchronized (this.searchContext) {
			done = true;
			counter.count--;
			searchContext.notifyAll();
		}
	}

	/**
	 * Resets the task for reuse: points and offset become null and must be set again before run,
	 * while counter and searchContext stay.
	 */
	public void init() {
		results.clear();
		points = null;
		offset = null;
		failure = null;
		this.enabled = false;
		done = false;
	}
}
