/*
 * Transform that returns its argument unchanged.
 */
package com.torlelin.dumpsupport;

import java.awt.Rectangle;

final class IdentityRectangleTransform implements RectangleTransform {

	@Override
	public Rectangle transform(Rectangle coordinates) {
		// Returns the same instance, not a copy.
		return coordinates;
	}

}
