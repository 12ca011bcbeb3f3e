package com.torlelin.device.ios;

/** Class FrameHeader2 holds the meta-data that is read at the beginning of
 * each frame. */
class FrameHeader2
{
	int width;
	int height;
	int flags;
	final ScreenImageReader reader;

	FrameHeader2(ScreenImageReader owner)
	{
		reader = owner;
	}
}
