package com.torlelin.image.matcher;

/**
 * Weighted centers of mass of an image and of its left, right, top and bottom halves.
 */
class GridFeatures {
    public double x;
    public double y;
    public double leftX;
    public double leftY;
    public double rightX;
    public double rightY;
    public double topX;
    public double topY;
    public double bottomX;
    public double bottomY;
}
