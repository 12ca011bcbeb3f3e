/*
 * Last pipeline stage: takes each decoded image and hands it to the reader to scale and publish,
 * emitting nothing, and stops once the reader stops.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;

class ImageDeliverStage extends PipelineStage<BufferedImage, Void>
{
	final ScreenImageReader reader;
	
	ImageDeliverStage(ScreenImageReader owner)
	{
		reader = owner;
	}
	
	@Override
	public boolean process() throws InterruptedException
	{
		BufferedImage decodedImage = takeInput();
		reader.processImage(decodedImage);
		return reader.isRunning();
	}

}
