package com.torlelin.image.agent.appiphone.uinative;

import java.util.Comparator;

/**
 * Orders element frames as they read on a landscape screen: the frames keep portrait
 * coordinates, so rows run along x and each row is read along y.
 */
class LandscapeOrderComparator implements Comparator<ElementFrame> {
	@Override
	public int compare(ElementFrame f1, ElementFrame f2) {
		int c = Integer.compare(f1.rec.x, f2.rec.x);
		return c != 0 ? c : Integer.compare(f1.rec.y, f2.rec.y);
	}
}
