package com.android.monkeyrunner.adb.image;

import com.android.ddmlib.RawImage;

import java.awt.image.BufferedImage;

/**
 * Stand-in for monkeyrunner's adb image helper (not served by Maven Central): converts a ddmlib
 * framebuffer grab into a BufferedImage, pixel by pixel through RawImage.getARGB.
 */
public final class ImageUtils {
   public static BufferedImage convertImage(RawImage rawImage) {
      final int bytesPerPixel = rawImage.bpp >> 3;
      final BufferedImage image = new BufferedImage(rawImage.width, rawImage.height, BufferedImage.TYPE_INT_ARGB);
      int index = 0;
      for (int y = 0; y < rawImage.height; y++) {
         for (int x = 0; x < rawImage.width; x++, index += bytesPerPixel) {
            image.setRGB(x, y, rawImage.getARGB(index));
         }
      }
      return image;
   }
}
