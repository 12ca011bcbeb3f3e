package com.torlelin.image.agent.appiphone.uinative;

import java.util.Comparator;

/**
 * Orders element frames as they read on a portrait screen: top to bottom, then left to right.
 */
class PortraitOrderComparator implements Comparator<ElementFrame> {
	@Override
	public int compare(ElementFrame f1, ElementFrame f2) {
		int c = Integer.compare(f1.rec.y, f2.rec.y);
		return c != 0 ? c : Integer.compare(f1.rec.x, f2.rec.x);
	}
}
