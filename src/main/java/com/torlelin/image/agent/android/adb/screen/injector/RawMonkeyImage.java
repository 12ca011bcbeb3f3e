/*
 * Wraps a ddmlib RawImage as a MonkeyImage, converting it to a BufferedImage through ImageUtils on
 * each request while keeping the raw frame reachable.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.RawImage;
import com.android.monkeyrunner.MonkeyImage;
import com.android.monkeyrunner.adb.image.ImageUtils;

import java.awt.image.BufferedImage;

public class RawMonkeyImage extends MonkeyImage {

  private final RawImage image;

  /**
   * Package-private, so only classes in this package can wrap a frame.
   */
  RawMonkeyImage(RawImage image) {
    this.image = image;
  }

  @Override
  public BufferedImage createBufferedImage() {
    return ImageUtils.convertImage(image);
  }

  public RawImage getRawImage() {
    return image;
  }
}
