/*
 * Stand-in for com.xuggle.mediatool.IMediaListener (Xuggler is not served): receives the
 * pictures an IMediaReader decodes.
 */
package com.xuggle.mediatool;

import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

public interface IMediaListener {
   void onVideoPicture( BufferedImage image, long timeStamp, TimeUnit timeUnit );
}
