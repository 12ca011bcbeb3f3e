/*
 * Serves screen captures from a cached frame. init starts a FrameReaderThread over this object,
 * and getCapture polls the shared latestImage and imageVersion references together with the
 * imageRequested flag, then wraps them in a ScreenFrame for the device. The atomic fields are what
 * the calling thread and the reader thread share. readFully fills a byte array completely from a
 * stream and then marks bufferFilled.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.logging.Log4jConfig;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class WPScreenReaderLocal extends ScreenReaderBase implements ScreenReader{


	Logger log = Log4jConfig.getLogger(WPScreenReaderLocal.class);

	/**
	 * Raised by getCapture(false) and cleared after each successful return; the wait loop does not
	 * return a frame until it is true.
	 */
	AtomicBoolean imageRequested = new AtomicBoolean(false);

	int port = -1;
	String host = null;
	DataInputStream in = null;
	Thread readerThread = null;
	long startTime = System.currentTimeMillis();
	int bufferSize = 10000;
	byte[] buffer = new byte[bufferSize];

	AtomicReference<BufferedImage> latestImage = new AtomicReference<BufferedImage>(
			null);
	AtomicInteger imageVersion = new AtomicInteger(0);

	boolean bufferFilled = true;

	public WPScreenReaderLocal(String host, int port, DeviceInfo deviceInfo,
			WPDevice device) {
		super();
		this.port = port;
		this.host = host;
		this.device = device;
	}

	@Override
	public void init() {
		readerThread = new FrameReaderThread(this, "WPScreenReader");
		readerThread.start();
	}

	/**
	 * Starts a reader and keeps the JVM alive for 600000 ms, ten minutes.
	 */
	public static void main(String... args) throws InterruptedException {
		new WPScreenReaderLocal("192.168.1.22", 31313, null, null).init();
		Thread.sleep(600000);
	}

	/**
	 * Keeps reading until the array is full, because one read may return fewer bytes; a 10000-byte
	 * buffer may arrive as 4096, 4096 and 1808. A negative count means the stream ended early and
	 * becomes a RuntimeException.
	 */
	final void readFully(byte b[], InputStream in) throws IOException {
		int offset = 0;
		while (offset != b.length) {
			int count = in.read(b, offset, b.length - offset);
			if (count < 0)
				throw new RuntimeException("Fail to read buffer");
			offset += count;
		}
		bufferFilled = true;
	}

	@Override
	public ScreenFrame getCapture(boolean b) {
		long start = System.currentTimeMillis();
		// With b true the flag is not raised here, so the call proceeds only if imageRequested is
		// already true; otherwise it waits until the 15-second timeout.
		if (!b) {
			imageRequested.set(true);
		}
		long waitStart = System.currentTimeMillis();

		int waitCount = 0;

		while (latestImage.get() == null
				|| !imageRequested.get()) {
			// After 15000 ms a stale image is returned if one exists; the call throws only when no
			// image exists at all.
			if (System.currentTimeMillis() - start > 15000) {
				log.error("Timeout getting image from the device");
				if (latestImage.get() != null)
					return new ScreenFrame(latestImage.get(), imageVersion
							.get(), device);
				else
					throw new RuntimeException(
							"Timeout getting image from the device");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// ignored, keep polling
			}
			waitCount++;
		}
		if (waitCount > 0) {
			log.warn("Delay in wait for image change: " + (System.currentTimeMillis() - waitStart));
		}
		// Cleared before returning, so the next getCapture(false) must raise it again.
		imageRequested.set(false);
		return new ScreenFrame(latestImage.get(), imageVersion.get(), device);
	}

	@Override
	public void close() {
		// Only sets the inherited stopped flag.
		stopped.set(true);

	}

	/**
	 * The polling interval is fixed at 20 ms in getCapture, so this has no effect.
	 */
	@Override
	public void setInterval(long interval) {
	}

}
