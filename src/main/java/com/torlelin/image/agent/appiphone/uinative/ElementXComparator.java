/*
 * Orders ElementData entries left to right by rec.x only, giving 0 for equal x; the raw compare
 * casts both arguments to ElementData.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.util.Comparator;

final class ElementXComparator implements Comparator
{
    public int compareByX(ElementData p1, ElementData p2)
    {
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

        // Done measuring
        return 0;
    }
    
    @Override
    public int compare(Object o1, Object o2)
    {
        return compareByX((ElementData)o1, (ElementData)o2);
    }
}
