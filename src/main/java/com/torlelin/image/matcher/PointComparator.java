package com.torlelin.image.matcher;

import java.awt.Point;
import java.util.Comparator;

/**
 * Orders color samples by brightness, darkest first, and points in row-major order (y, then x).
 */
class PointComparator implements Comparator {

    PointComparator() {
    }

    PointComparator(ColorGridMatcher me) {
    }

    @Override
    public int compare(Object o1, Object o2) {
        if (o1 instanceof ColorSample) {
            return Integer.compare(((ColorSample) o1).color, ((ColorSample) o2).color);
        }
        Point p1 = (Point) o1;
        Point p2 = (Point) o2;
        if (p1.y != p2.y) {
            return Integer.compare(p1.y, p2.y);
        }
        return Integer.compare(p1.x, p2.x);
    }
}
