/*
 * Callback that receives each new screen image; close sends null.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;

public interface ScreenListener {
	void newScreen(BufferedImage img);
}
