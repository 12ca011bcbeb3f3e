/*
 * Orders UiNode dump entries in reading order: top edge of the visible bounds first, then left
 * edge, then area, so a smaller node comes before a larger one at the same corner. The compare
 * method casts raw Objects to UiNode, so anything else in the list throws ClassCastException.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.dump.UiNode;

import java.util.Comparator;

final class DumpPositionComparator implements Comparator
{
    public int compareByPosition(UiNode p1, UiNode p2)
    {
        int p1y = p1.getVisibleBounds().y;
        int p2y = p2.getVisibleBounds().y;
        if (p1y < p2y)
        {
            return -1;
        }
        else if (p1y > p2y)
        {
            return 1;
        }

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

        // Ties on both coordinates fall back to area, e.g. 10x20 (200) sorts before 30x30 (900);
        // equal area gives 0.
        int p1Area = p1.getVisibleBounds().height * p1.getVisibleBounds().width;
        int p2Area= p2.getVisibleBounds().height * p2.getVisibleBounds().width;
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
        return compareByPosition((UiNode)o1, (UiNode)o2);
    }
}
