/*
 * Orders UiNodes by their visible bounds in ascending order: first by top y, then by left x, then
 * by area. Nodes without bounds sort before nodes with bounds.
 */
package com.torlelin.image.xpath;

import java.util.Comparator;

import com.torlelin.device.dump.UiNode;

class BoundsComparator implements Comparator {

	final ElementFinder finder;

	BoundsComparator(ElementFinder finder) {
		this.finder = finder;
	}

	public int compareBounds(UiNode o1, UiNode o2) {

		if (o1.getVisibleBounds() != null && o2.getVisibleBounds() != null) {

			int top1 = o1.getVisibleBounds().y;
			int top2 = o2.getVisibleBounds().y;

			if (top1 < top2) {
				return -1;
			} else if (top1 > top2) {
				return 1;
			} else {
				int left1 = o1.getVisibleBounds().x;
				int left2 = o2.getVisibleBounds().x;

				if (left1 < left2) {
					return -1;
				} else if (left1 > left2) {
					return 1;
				} else {
					// Area breaks ties between nodes with the same corner: at (10,20), a 5x4 box
					// (area 20) sorts before a 10x10 box (area 100).
					int rect1 = o1.getVisibleBounds().height * o1.getVisibleBounds().width;
					int rect2 = o2.getVisibleBounds().height * o2.getVisibleBounds().width;
					if (rect1 < rect2) {
						return -1;
					} else if (rect1 > rect2) {
						return 1;
					} else {
						return 0;
					}
				}
			}
		} else if (o1.getVisibleBounds() == null && o2.getVisibleBounds() == null) {
			return 0;
		} else {
			if (o1.getVisibleBounds() == null) {
				return -1;
			} else {
				return 1;
			}
		}
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Uses the raw Comparator type, so any argument that is not a UiNode throws
		// ClassCastException.
		return compareBounds((UiNode) o1, (UiNode) o2);
	}
}
