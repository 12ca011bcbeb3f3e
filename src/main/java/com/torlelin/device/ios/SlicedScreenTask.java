/*
 * Polls one device for sliced screen updates until stopped and composes them into the owning
 * IosSlicedImageReader's currentImage. Each reply carries JSON metadata and one shared byte
 * buffer. attachSlicesData splits the buffer among the draw instructions, and applySlices either
 * replaces the frame with a full image or draws each slice onto the current one. The composed
 * frame then goes to the listener, and throughput is reported about every two minutes.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.IosSlicedImage;
import com.torlelin.device.android.DrawInstraction;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.device.ios.screen.ScreenListener;
import com.torlelin.utils.concurrent.Timeout;
import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

class SlicedScreenTask implements Runnable {

	boolean stop = false;
	final IosSlicedImageReader reader;

	public SlicedScreenTask(IosSlicedImageReader parent) {
		super();
		this.reader = parent;

	}

	public void setStop() {
		this.stop = true;
	}

	public boolean isStopped() {
		return stop;
	}

	/**
	 * A reset message gets the whole buffer as one full image. Otherwise each instruction takes
	 * bytes from offset to offset plus size; for offset 100 and size 50 that is bytes 100 through
	 * 149.
	 */
	private ScreenDraw attachSlicesData(IosSlicedImage iosSlicedImage) {
		Gson gson = new Gson();
		byte[] slices = iosSlicedImage.getSlicesData();
		ScreenDraw data = gson.fromJson(iosSlicedImage.getJsonMetadata(), ScreenDraw.class);
		if (data.isResetIOS()) {
			data.getResetInstraction().setData(slices);
		} else {

			// each slice is cut out of the shared buffer by its offset and size
			for (int i = 0; i < data.getInstractions().length; i++) {
				DrawInstraction instraction = data.getInstractions()[i];
				int off = instraction.getOffset_in_bytes();
				int size = instraction.getSize();
				// copyOfRange pads with zeros when offset plus size runs past the buffer, and
				// throws when the offset itself lies beyond it.
				instraction.setData(Arrays.copyOfRange(slices, off, off + size));
			}
		}
		return data;
	}

	/**
	 * Returns the number of image bytes applied, which run adds to its throughput total; null
	 * metadata only logs a warning and counts zero.
	 */
	private long applySlices(ScreenDraw data) throws IOException {
		if (data != null) {
			long totalRead = 0;
			if (data.isResetIOS()) {
				byte[] drawImage = data.getResetInstraction().getData();
				totalRead += drawImage.length;
				BufferedImage image;
				image = ImageIO.read(new ByteArrayInputStream(drawImage));
				// A reset replaces the frame object, so later patches draw onto this new image.
				reader.currentImage.set(image);
			} else {
				BufferedImage image = reader.currentImage.get();
				// Patches need a frame to draw on; if none has arrived yet, the exception ends the
				// capture loop through run's catch.
				if (image == null) {
					String error = "Current image does not exist. Cannot update image with slices data";
					IosSlicedImageReader._log.error(error);
					throw new RuntimeException(error);
				}

				for (int i = 0; i < data.getInstractions().length; i++) {
					DrawInstraction instraction = data.getInstractions()[i];
					byte[] drawImage = instraction.getData();
					totalRead += drawImage.length;
					// Each slice is decoded on its own and drawn with its top-left corner at the
					// instruction's x and y, changing the shared image in place.
					image.getGraphics().drawImage(ImageIO.read(new ByteArrayInputStream(drawImage)),
							instraction.getX(), instraction.getY(), null);
				}
			}
			return totalRead;

		} else {
			IosSlicedImageReader._log.warn("Cannot get sliced image from ios device");
		}
		return 0;
	}

	@Override
	public void run() {
		long start = System.currentTimeMillis();
		long bytes = 0;
		long frames = 0;
		while (!stop) {
			try {
				reader.throttle.markNow();
				IosSlicedImage iosImg = reader.screenClient.getOneSlicedImage();
				// These timings are measured for each frame but not reported anywhere.
				long totalDecodeTime = 0, totalDrawTime = 0;
				totalDecodeTime += System.currentTimeMillis();
				 ScreenDraw draw = attachSlicesData(iosImg);
				totalDecodeTime  = System.currentTimeMillis() - totalDecodeTime;
				totalDrawTime += System.currentTimeMillis();
				bytes += applySlices(draw);
				totalDrawTime = System.currentTimeMillis() - totalDrawTime;
				frames++;


				ScreenListener screenListener2 = reader.screenListener;
				if (screenListener2 != null) {
					// The listener gets the same image object on every patch frame, and it may be
					// drawn on again by the next cycle.
					screenListener2.newScreen(reader.currentImage.get());
				}

				// report throughput roughly every two minutes
				long totalSeconds = (System.currentTimeMillis() - start) / 1000;
				if (totalSeconds > 120) {
					// For example, 12,100,000 bytes over 121 seconds gives 100,000 bytes per
					// second, stored as 97 KB per second after integer division by 1024.
					long bytesPerSec = bytes / totalSeconds;
					IosSlicedImageReader._log.info("Screen stats for " + reader.deviceInfo.getSerialNumber() + " bytes/sec: " + bytesPerSec
							+ ", frames: " + frames);
					reader.deviceInfo.setScreenFrameCount(frames);
					reader.deviceInfo.setScreenKbPerSecond(bytesPerSec / 1024);
					reader.deviceInfo.setScreenStatsTime(System.currentTimeMillis());
					bytes = 0;
					frames = 0;
					start = System.currentTimeMillis();
				}

				reader.throttle.throttle(Timeout.ofMillis(50));
			} catch (Throwable t) {
				IosSlicedImageReader._log.error("Error reading images", t);
				// Any failure, including a missing base frame or a bad slice, ends capture: the
				// reader is closed, which also sends the listener a null frame.
				reader.close();
				break;
			}
		}
	}

}
