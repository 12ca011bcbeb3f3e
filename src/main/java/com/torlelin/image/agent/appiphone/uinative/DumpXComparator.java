/*
 * Orders UiNode entries left to right by the x of their visible bounds alone, returning 0 for
 * equal x, so it only settles order among nodes already grouped into one row.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.dump.UiNode;

import java.util.Comparator;

final class DumpXComparator implements Comparator
{
    public int compareByX(UiNode p1, UiNode p2)
    {
        int p1x = p1.getVisibleBounds().x;
        int p2x = p2.getVisibleBounds().x;
        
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
        return compareByX((UiNode)o1, (UiNode)o2);
    }
}
