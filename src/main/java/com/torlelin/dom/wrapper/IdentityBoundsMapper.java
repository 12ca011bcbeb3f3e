/*
 * Rectangle transform that returns the same input instance unchanged.
 */
package com.torlelin.dom.wrapper;

import com.torlelin.dumpsupport.RectangleTransform;

import java.awt.Rectangle;

class IdentityBoundsMapper implements RectangleTransform {

    @Override
    public Rectangle transform(Rectangle in) {
      return in;
    }
}
