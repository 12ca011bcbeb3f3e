/*
 * Orders web elements top to bottom by on-screen y, then left to right by x; elements at the same
 * point compare equal.
 */
package com.torlelin.device;

import java.util.Comparator;

import org.openqa.selenium.WebElement;

class ElementPositionComparator implements Comparator {
    final AbstractIosDevice device;


    ElementPositionComparator(AbstractIosDevice device) {
        this.device = device;
    }

    /**
     * Example: an element at (10,5) sorts before one at (0,6) because y is compared first, and x
     * decides only when the y values are equal.
     */
    public int comparePosition(WebElement e1, WebElement e2) {
        if (e1.getLocation().y > e2.getLocation().y)
            return 1;
        if (e1.getLocation().y < e2.getLocation().y)
            return -1;
        if (e1.getLocation().x > e2.getLocation().x)
            return 1;
        if (e1.getLocation().x < e2.getLocation().x)
            return -1;
        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // This is a raw Comparator, so comparing anything that is not a WebElement throws
        // ClassCastException at this cast.
        return comparePosition((WebElement) o1, (WebElement) o2);
    }
}
