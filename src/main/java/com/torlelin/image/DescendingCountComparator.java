/*
 * Comparator that sorts color counts so that the largest count comes first.
 */
package com.torlelin.image;

import java.util.Comparator;

/**
 * Orders entries by descending count.
 */
final class DescendingCountComparator implements Comparator<ColorCount> {
	@Override
	public int compare(ColorCount y1, ColorCount y2) {
		// The result is negative when y1 has the larger count, so a count of 9 sorts before a
		// count of 3.
		return y2.count - y1.count;
	}
}
