package com.torlelin.image;

import java.util.Comparator;

/**
 * Orders entries by ascending count.
 */
final class AscendingCountComparator implements Comparator<ColorCount> {
	@Override
	public int compare(ColorCount y1, ColorCount y2) {
		// Subtraction can overflow for counts of opposite sign with large magnitude.
		return y1.count - y2.count;
	}
}
