/*
 * Orders ElementData entries by their rec rectangle in reading order: top y first, then left x,
 * then area with the smaller first; region-text building sorts by this before splitting entries
 * into rows.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.util.Comparator;

final class ElementPositionComparator implements Comparator
{
    public int compareByPosition(ElementData p1, ElementData p2)
    {
        int p1y = p1.rec.y;
        int p2y = p2.rec.y;
        if (p1y < p2y)
        {
            return -1;
        }
        else if (p1y > p2y)
        {
            return 1;
        }

        int p1x = p1.rec.x;
        int p2x = p2.rec.x;
        if (p1x < p2x)
        {
            return -1;
        }
        else if (p1x > p2x)
        {
            return 1;
        }

        // At the same corner, e.g. (5,5) for both, a 4x4 rec (16) sorts before an 8x8 one (64).
        int p1Area = p1.rec.height * p1.rec.width;
        int p2Area= p2.rec.height * p2.rec.width;
        if (p1Area < p2Area)
        {
            return -1;
        }
        else if (p1Area > p2Area)
        {
            return 1;
        }

        // Done measuring
        return 0;
    }
    
    @Override
    public int compare(Object o1, Object o2)
    {
        return compareByPosition((ElementData)o1, (ElementData)o2);
    }
}
