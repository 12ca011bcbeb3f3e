/*
 * Orders UiNode objects by their visible bounds for sorting: nodes without visible bounds come
 * first, then the smaller top edge, then the smaller left edge, then the smaller area (height
 * times width). compare only casts both arguments to UiNode and delegates.
 */
package com.torlelin.image.xpath;

import java.util.Comparator;

import com.torlelin.device.dump.UiNode;

class ElementComparator implements Comparator {
	final XPathService owner;

	ElementComparator(final XPathService theOwner) {
		owner = theOwner;

	}

	public int compareElements(UiNode element1, UiNode element2) {

		// A node missing visible bounds sorts before one that has them, and two such nodes compare
		// equal.
		if (element1.getVisibleBounds() == null
				|| element2.getVisibleBounds() == null) {
			if (element1.getVisibleBounds() == null
					&& element2.getVisibleBounds() == null) {
				return 0;
			} else if (element1.getVisibleBounds() == null) {
				return -1;
			} else {
				return +1;
			}
		}

		int t1 = element1.getVisibleBounds().y;
		int t2 = element2.getVisibleBounds().y;

		if (t1 < t2) {
			return -1;
		} else if (t1 > t2) {
			return +1;

		} else {
			t1 = element1.getVisibleBounds().x;
			t2 = element2.getVisibleBounds().x;

			if (t1 < t2) {
				return -1;
			} else if (t1 > t2) {
				return +1;

			} else {

				// Equal positions fall back to area: both at (10, 20), one 4x5 and one 3x3, gives
				// 20 against 9, so the 3x3 node sorts first.
				t1 = element1.getVisibleBounds().height
						* element1.getVisibleBounds().width;
				t2 = element2.getVisibleBounds().height
						* element2.getVisibleBounds().width;

				if (t1 < t2) {
					return -1;
				} else if (t1 > t2) {
					return +1;

				} else {
					return 0;
				}
			}
		}
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		return compareElements((UiNode) obj1, (UiNode) obj2);
	}
}
