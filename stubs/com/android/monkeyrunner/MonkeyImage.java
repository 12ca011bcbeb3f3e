package com.android.monkeyrunner;

import java.awt.image.BufferedImage;

/**
 * Stand-in for monkeyrunner's MonkeyImage (not served by Maven Central): a screen image that can
 * be turned into a BufferedImage. Only the member the project calls is here.
 */
public abstract class MonkeyImage {
   public abstract BufferedImage createBufferedImage();
}
