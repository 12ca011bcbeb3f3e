/*
 * Pipeline stage for raw frames: stores each received byte array as the reader's latest bytes and
 * publishes it without decoding.
 */
package com.torlelin.device.ios;

class RawFrameStage extends PipelineStage<byte[], Void>
{
	final ScreenImageReader reader;
	
	RawFrameStage(ScreenImageReader owner)
	{
		super();
		reader = owner;
	}

	@Override
	public boolean process() throws InterruptedException
	{
		byte[] barr = takeInput();
		reader.latestBytes.set(barr);
		reader.publishImage();
		return reader.isRunning();
	}
}
