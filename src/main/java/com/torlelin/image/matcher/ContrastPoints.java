package com.torlelin.image.matcher;

import java.awt.Point;

/**
 * Anchor pixels checked before the full scan in ContrastMatcher, so most wrong locations are
 * rejected cheaply.
 */
class ContrastPoints {
    // first pixel of the key color
    public Point origin = null;

    // second pixel of the key color, must match the origin's color
    public Point firstAlt = null;

    // first pixel not of the key color, must differ from the origin's color
    public Point secondAlt = null;

    // second pixel not of the key color, must differ from the origin's color
    public Point thirdAlt = null;
}
