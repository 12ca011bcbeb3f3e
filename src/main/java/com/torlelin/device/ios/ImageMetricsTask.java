/*
 * A pipeline stage that hands each incoming image to the retriever and then asks the garbage
 * collector scheduler for a collection sized to the retriever's latest image. The stage keeps
 * going for as long as the retriever reports that it is running.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;

class ImageMetricsTask extends ValeriaPipelineStage<BufferedImage, Void> {

	final ValeriaScreenshotSupplier.ImageRetriever owner;
	final int multiplier;

	ImageMetricsTask(ValeriaScreenshotSupplier.ImageRetriever imageRetriever, int multiplier) {
		owner = imageRetriever;
		this.multiplier = multiplier;
	}

	@Override
	public boolean processNext() throws InterruptedException {
		BufferedImage image = takeInput();
		owner.publishImage(image);
		long imageBytes = computeImageBytes(multiplier);
		GarbageCollectorScheduler.getInstance().requestCollection(imageBytes);
		return owner.isRunning();
	}

	/**
	 * Measures owner.latestImage, not the image just taken, and returns 0 when none is set.
	 * Example: a buffer of 10000 elements with 3 bands, 1 bank and multiplier 2 gives 10000 * 3 *
	 * 1 * 2 = 60000.
	 */
	private long computeImageBytes(int multiplier) {
		BufferedImage image = owner.latestImage.get();
		return (null == image) ? 0 :
				image.getData().getDataBuffer().getSize() * image.getData().getNumBands() * image.getData().getDataBuffer().getNumBanks()
						* multiplier;
	}
}
