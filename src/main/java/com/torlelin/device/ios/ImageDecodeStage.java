/*
 * Middle pipeline stage that takes compressed image bytes, decompresses them with the owner's
 * encoder, turns the result into a frame and emits it to the next stage.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.io.IOException;

class ImageDecodeStage extends PipelineStage<byte[], BufferedImage>
{
	final ScreenImageReader reader;
	
	ImageDecodeStage(ScreenImageReader owner)
	{
		reader = owner;
	}
	
	@Override
	public boolean process() throws IOException, InterruptedException
	{
		byte[] compressedImage = takeInput();
		emit(ValeriaJpegScreenshotSupplier.imageToFrame(reader.owner.encoder.decompressImage(compressedImage, 0, compressedImage.length)));
		// The stage keeps looping only while the reader is running.
		return reader.isRunning();
	}
}
