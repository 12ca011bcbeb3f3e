/*
 * Comparator that sorts color counts by count, largest first, using the same subtraction as
 * DescendingCountComparator.
 */
package com.torlelin.image;

import java.util.Comparator;

final class DescendingCountOrderComparator implements Comparator<ColorCount> {
	@Override
	public int compare(ColorCount y1, ColorCount y2) {
		return y2.count - y1.count;
	}
}
