/*
 * Reduces an image's colors in one call: an OctreeQuantizer is built for coloredBits, given the
 * image's pixels, reduced to coloredBits and then used to quantize the same image, with inverted
 * and addBandPixels passed through.
 */
package com.torlelin.image.ocr;

import java.awt.image.BufferedImage;

public class ImageThresholder {

    public static final int LIMIT_VALUE = 266817;
    public static final int BITS_8 = 8;
    public static final int BITS_16 = 16;
    public static final int CHANNEL_MASK = 0xff;

    static BufferedImage threshold(BufferedImage image, int coloredBits, boolean inverted, boolean addBandPixels) {
        OctreeQuantizer thresholder = new OctreeQuantizer(coloredBits);
        thresholder.addImage(image, addBandPixels);
        thresholder.reduceTo(coloredBits);
        return thresholder.quantize(image, inverted, addBandPixels);
    }

}
