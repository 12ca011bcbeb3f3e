package com.torlelin.image.layoutTest;

/**
 * The tests a layout relation runs on its elements, in the order the elements are listed. Each
 * test gives true when it holds for every element (or every neighbouring pair), and false when it
 * does not or when an element was not found on the screen.
 */
public enum RelationTest {
	LEFT_ALIGNED, RIGHT_ALIGNED, TOP_ALIGNED, BOTTOM_ALIGNED, SAME_WIDTH, SAME_HEIGHT, ABOVE, BELOW, LEFT_OF, RIGHT_OF;

	public Object test(LayoutElement[] elements) {
		try {
			for (int i = 1; i < elements.length; i++) {
				LayoutElement a = elements[i - 1];
				LayoutElement b = elements[i];
				boolean ok;
				switch (this) {
				case LEFT_ALIGNED:
					ok = a.getLeft() == b.getLeft();
					break;
				case RIGHT_ALIGNED:
					ok = a.getRight() == b.getRight();
					break;
				case TOP_ALIGNED:
					ok = a.getTop() == b.getTop();
					break;
				case BOTTOM_ALIGNED:
					ok = a.getBottom() == b.getBottom();
					break;
				case SAME_WIDTH:
					ok = a.getWidth() == b.getWidth();
					break;
				case SAME_HEIGHT:
					ok = a.getHeight() == b.getHeight();
					break;
				case ABOVE:
					ok = a.getBottom() <= b.getTop();
					break;
				case BELOW:
					ok = a.getTop() >= b.getBottom();
					break;
				case LEFT_OF:
					ok = a.getRight() <= b.getLeft();
					break;
				default:
					ok = a.getLeft() >= b.getRight();
					break;
				}
				if (!ok) {
					return false;
				}
			}
			return true;
		} catch (LayoutException e) {
			return false;
		}
	}
}
