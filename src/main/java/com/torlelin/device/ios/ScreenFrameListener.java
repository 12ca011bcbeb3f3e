package com.torlelin.device.ios;

import java.awt.image.BufferedImage;

/**
 * Implemented by recipients who want to receive screenshots.
 */
public interface ScreenFrameListener
{
	void error(Exception ex);
	void onImage(BufferedImage image);
	void onRawFrame(byte[] rawFrameArray);
	void onCompleted();
	void setListener(com.torlelin.device.ios.screen.ScreenListener listener);
	void setCallback(ScreenFrameListener callback);
	/** The recipient no longer receives frames; it lets go of what it holds for them. */
	void release();
}
