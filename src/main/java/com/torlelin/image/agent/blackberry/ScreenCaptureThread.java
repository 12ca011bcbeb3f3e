/*
 * Background loop that keeps asking an ImageSource for screenshot bytes and decodes each set with
 * ImageIO. It stores the result as the latest frame, with a rising index and the screen size, and
 * announces it through ScreenListenerManager. Readers call waitForImage, which polls the
 * imageReady flag this thread raises, and getPreferredSize, which waits for the first frame's
 * size. The loop ends when stopped is set, when an interrupt closes the channel, or after repeated
 * IOExceptions, and in the last case it also closes the device.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.device.screen.ScreenListenerManager;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.ThreadUtils;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ClosedByInterruptException;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class ScreenCaptureThread extends Thread {
	private BufferedImage image;
	private int imageIndex = 0;
	private Dimension size;
	private ImageSource remoteControl = null;

	private boolean landscape = false;
	private boolean imageReady = false;
	private boolean connected = false;

	private boolean stopped = false;
	private DeviceConnection device;
	/**
	 * This is the minimum length of one capture cycle in milliseconds; at 0 the captures run back
	 * to back.
	 */
	private long frameDelay = 0;
	private Logger _log = Log4jConfig.getLogger(getClass());

	public ScreenCaptureThread(DeviceConnection device, ImageSource remoteControl) {
		this.device = device;
		this.remoteControl = remoteControl;
		size = new Dimension();
	}

	/**
	 * With waitNew false, an existing frame is returned at once; otherwise this polls every 20 ms
	 * for a frame stored after the last call. After 15 seconds it returns the stale frame, or
	 * throws if no frame was ever captured.
	 */
	public ScreenFrame waitForImage(boolean waitNew) {
		long start = System.currentTimeMillis();
		int count = 0;
		long begin = System.currentTimeMillis();

		if (!waitNew) {
			imageReady = true;
		}
		while (image == null || !imageReady) {
			long now = System.currentTimeMillis();
			if (now - start > 15000) {
				_log.debug("Timeout getting image from the device");
				if (image != null) {
					return new ScreenFrame(image, imageIndex, device);
				}
				throw new RuntimeException(
						"Timeout getting image from the device");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			count++;
		}
		if (count > 0) {
			System.err.println("Delay in wait for image change: "
					+ (System.currentTimeMillis() - begin));
		}
		// Clearing the flag makes the next waitNew call wait for a fresh frame.
		imageReady = false;
		return new ScreenFrame(image, imageIndex, device);
	}

	public Dimension getPreferredSize() {

		long start = System.currentTimeMillis();
		// Loops only while both sides are 0, then returns the shared Dimension that later frames
		// update in place; after 5 seconds the size returned is 0 by 0.
		while (size.getHeight() == 0 && size.getWidth() == 0) {
			long now = System.currentTimeMillis();
			if (now - start > 5000) {
				System.err.println("Get dimension timeout");
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		return size;
	}

	@Override
	public void run() {
		int failCount = 0;
		do {
			try {
				long start = System.currentTimeMillis();
				boolean captured = captureFrame();
				long end = System.currentTimeMillis();
				// For example, with frameDelay 200 and a capture taking 150 ms, the thread sleeps
				// 50 ms.
				long delay = frameDelay - (end - start);
				if (delay > 0) {
					try {
						sleep(delay);
					} catch (InterruptedException e) {
					}
				}

				failCount = 0;
				if (!captured) {
					break;
				}
			} catch (ClosedByInterruptException e) {
				break;
			} catch (IOException e) {
				// The first ten failures in a row are logged, and the eleventh stops the loop and
				// closes the device.
				if (failCount < 10) {
					Log4jConfig.getLogger(this).warn("Exception fetching image: ", e);
				} else {
					stopped = true;
					device.close();
					break;
				}
				failCount++;
			}
		} while (!stopped);
	}

	boolean first = true;
	private boolean captureFrame() throws IOException {
		InputStream is = null;
		byte[] bytes = remoteControl.getImageBytes();

		// A null screenshot skips this cycle, and the loop tries again.
		if (bytes != null) {
			setScreenshot(bytes);
		} else {
			System.out.println("failed getting screenshot through BB usb channel");
		}
		if (first) {
			first = false;
		}
		return true;
	}

	public void toggleLandscape() {
		landscape = !landscape;
	}

	public void setScreenshot(byte[] data) throws IOException {
		InputStream stream = new ByteArrayInputStream(data);
		BufferedImage image = ImageIO.read(stream);
		// The image, index and size are stored before listeners are told, and imageReady is raised
		// last; the first frame gets index 1.
		this.image = image;
		imageIndex++;

		size.setSize(this.image.getWidth(), this.image.getHeight());
		ScreenListenerManager.INSTANCE.fireNewCaptureEvent(new ScreenFrame(image, imageIndex, device));
		imageReady = true;
	}

	public synchronized void onImageReceived(BufferedImage image) {
		// A null image reports a disconnect only when the device was connected or nothing has been
		// captured yet, then waits one second. A non-null image reports a connect only on the
		// change from disconnected. Neither case replaces the stored image or index.
		if (image == null) {
			if (connected || first) {
				connected = false;
				ScreenListenerManager.INSTANCE.fireNewConectionEvent(device, connected);
			}
			ThreadUtils.sleep(1000L);
			return;
		} else {
			if (!connected) {
				connected = true;
				ScreenListenerManager.INSTANCE.fireNewConectionEvent(device, connected);
			}
		}
		size.setSize(image.getWidth(), image.getHeight());
		imageReady = true;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}
}
