package com.torlelin.device.android;

import java.awt.image.BufferedImage;

/**
 * Screen image and flags shared between threads.
 */

public class ScreenState {
	public BufferedImage img = null;
	public boolean ready = false;
	public boolean stopped = false;
	public boolean running = true;
}
