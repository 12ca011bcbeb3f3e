/*
 * Polls one device for PNG screenshots until stopped, decoding each one and publishing it through
 * the owning IosImageReader's currentImage and listener. The reader's throttle paces the loop, and
 * throughput totals are written back to the device info about every two minutes.
 */
package com.torlelin.device.ios;

import com.torlelin.device.ios.screen.ScreenListener;
import com.torlelin.utils.concurrent.Timeout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class PngScreenTask implements Runnable {
	
	boolean stop=false;
	final IosImageReader reader;

	public PngScreenTask(IosImageReader parent) {
		super();
		this.reader = parent;

	}

	public void setStop() {
		this.stop=true;
	}
	

	public boolean isStopped() {
		return stop;
	}

	@Override
	public void run() {
		long start = System.currentTimeMillis();
		long bytes = 0;
		long frames=0;
		while(!stop) {
			try {
				// Marks the start of this cycle so the throttle call at the end can wait for the
				// remainder of the configured interval.
				reader.throttle.markNow();
				byte[] pngImageBytes = reader.deviceService.getDeviceScreenshotPng(reader.deviceInfo.getSerialNumber());
				// A null reply is skipped without counting a frame, but the throttle still applies
				// before the next poll.
				if(pngImageBytes != null) {	
					bytes += pngImageBytes.length;
					frames++;

					// ImageIO.read returns null when no installed reader can decode the bytes, and
					// that null is then stored and sent to the listener.
					BufferedImage image = decodeImage(pngImageBytes);
					reader.currentImage.set(image);					
					ScreenListener screenListener2 = reader.screenListener;
					if (screenListener2 != null) {
						screenListener2.newScreen(image);
					}					
				}
				
				// report throughput roughly every two minutes
				long totalSeconds = (System.currentTimeMillis() - start)/1000;
				if(totalSeconds>120){
					// For example, 24,200,000 bytes over 121 seconds gives 200,000 bytes per
					// second, stored as 195 KB per second after integer division by 1024.
					long bytesPerSec = bytes/totalSeconds;
					IosImageReader._log.info("Screen stats for "+reader.deviceInfo.getSerialNumber()+" bytes/sec: "+bytesPerSec+ ", frames: "+frames);
					reader.deviceInfo.setScreenFrameCount(frames);
					reader.deviceInfo.setScreenKbPerSecond(bytesPerSec/1024);
					reader.deviceInfo.setScreenStatsTime(System.currentTimeMillis());
					bytes=0;
					frames=0;
					start=System.currentTimeMillis();
				}
				
				reader.throttle.throttle(Timeout.ofMillis(50));
			} catch (Throwable t) {
				IosImageReader._log.error("Error reading images", t);
				// Any failure, including a decode error, ends capture for good: the reader is
				// closed, which also sends the listener a null frame.
				reader.close();
				break;
			}
		}
	}


	private BufferedImage decodeImage(byte[] jpegImageBytes) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(jpegImageBytes));
	}


}
