package com.torlelin.image.matcher;

import java.awt.Point;

/**
 * A template pixel and its weight in AdvanceSimilarityMatcher.
 */
class WeightedPixel {

    public Point position;
    // rate = importance, higher is more important for the similarity calculation
    double rate = 0.0;

}
