/*
 * Source that can turn screenshots on or off and return a frame within a timeout.
 */
package com.torlelin.device.android;

public interface ScreenSource {

	void setScreenshotEnabled(boolean value);
	
	ScreenState getFrame(long timout);

}
