package com.torlelin.device.ios;

/** Class ScreenImageFrameHeader holds the meta-data that is read at the beginning of
 * each frame. */
class ScreenImageFrameHeader
{
	int width;
	int height;
	int flags;
	final ScreenImageReader reader;

	ScreenImageFrameHeader(ScreenImageReader owner)
	{
		reader = owner;
	}
}
