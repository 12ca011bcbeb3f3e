/*
 * Sorts WeightedPixel objects by descending rate, so the heaviest pixels come first. Equal rates
 * compare as 0, and any other object type fails the cast.
 */
package com.torlelin.image.matcher;

import java.util.Comparator;

/**
 * Compares by pixel rate, highest first
 */
class RateComparator implements Comparator {

    final AdvanceSimilarityMatcher owner;

    RateComparator(AdvanceSimilarityMatcher me) {
        owner = me;
    }

    public int compareRates(WeightedPixel w1, WeightedPixel w2) {
        if (w1.rate > w2.rate) return -1;
        if (w1.rate < w2.rate) return 1;
        return 0;
    }


    @Override
    public int compare(Object o1, Object o2) {
        return compareRates((WeightedPixel) o1, (WeightedPixel) o2);
    }
}
