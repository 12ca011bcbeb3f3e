/*
 * Data holder for a similarity model: a color, MatchStats bands and weighted pixels.
 */
package com.torlelin.image.matcher;

import java.util.ArrayList;

class SimilarityModel {

    public int averageColor = -1;
    public ArrayList<MatchStats> bands = new ArrayList<>();
    public ArrayList<WeightedPixel> pixels = new ArrayList<>();

}
