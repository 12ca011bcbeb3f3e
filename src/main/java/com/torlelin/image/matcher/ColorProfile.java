package com.torlelin.image.matcher;

/**
 * Cached precomputed data for ColorGridMatcher. nonBlankCount limits how many sorted samples are
 * compared.
 */
class ColorProfile {
    // all pixels of the template, sorted by PointComparator
    public ColorSample[] samples = null;

    // weighted centers of mass of the whole template and of its halves
    public GridFeatures features = null;

    // The number of pixels in the template that are not white
    public int nonBlankCount = 0;
}
