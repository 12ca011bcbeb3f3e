/*
 * Orders Points by ascending x alone, casting raw arguments to Point and comparing by x
 * difference; y plays no part.
 */
package com.torlelin.image;

import java.awt.Point;
import java.util.Comparator;

class PointXComparator implements Comparator {
    final ImageTextLine textLine;

    PointXComparator(ImageTextLine textLine) {
        this.textLine = textLine;
    }

    public int compareX(Point first, Point second) {
        return first.x - second.x;
    }

    @Override
    public int compare(Object first, Object second) {
        return compareX((Point) first, (Point) second);
    }
}
