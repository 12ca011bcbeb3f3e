/*
 * UiAutomator screen client built on a socket. attachSocket takes the socket's output stream and
 * creates a ScreenReader and a ScreenDrawImageReader bound to this client. It then requests the
 * 'slices' protocol, clears the stopped flag and starts both readers. getFrame waits up to a
 * timeout for the frame reader, then takes its image; if no frame is ready, it returns a state
 * marked not running. stop disconnects, interrupts and drops both readers, after which isRunning
 * and isFrameReady return false.
 */
package com.torlelin.device.android;

import com.torlelin.device.AbstractDeviceInfo;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.ValueChangeListener;
import com.torlelin.device.ValueListener;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.agent.InternalException;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class UiAutomatorScreenClient extends AbstractScreenClient {
	static Logger _log = Logger.getLogger(UiAutomatorScreenClient.class);
	private ScreenReader screenReader;
	ScreenDrawImageReader frameReader;
	private int angle = 0;
	AbstractDeviceInfo device;
	ScreenDraw screenDraw;
	OrientationNotifier orientationNotifier = new OrientationNotifier();
	DeviceLogger deviceInfo;

	public UiAutomatorScreenClient(int angle, AbstractDeviceInfo device, DeviceLogger deviceInfo, ValueListener deviceHandler) {
		super();
		this.angle = angle;
		this.device = device;
		this.deviceHandler = deviceHandler;
		this.deviceInfo = deviceInfo;
	}

	@Override
	@SneakyThrows
	public void attachSocket(Socket socket2) {
		_log.info("init UiAutomator screen data monitor");
		socket = socket2;

		out = socket.getOutputStream();
		screenReader = new ScreenReader(this);
		frameReader = new ScreenDrawImageReader(this);
		// The protocol request goes out after `out` is set and before the readers start consuming
		// the stream.
		sendCommand("protocol", "slices");

		stopped.set(false);
		start();
	}

	@Override
	public ScreenState getFrame(long timeout) {
		final ScreenState ss = new ScreenState();
		if (isFrameReady(timeout)) {
			BufferedImage img;
			try {
				img = captureImage();
			} catch (InterruptedException e) {
				
				// Restores the interrupt status before rethrowing as an InternalException with
				// STOP_BY_USER.
				Thread.currentThread().interrupt();
				throw new InternalException(e, "Sleep was interrupted", InternalException.STOP_BY_USER);
				
			}
			
			ss.ready = false;
			ss.img = img;
			return ss;
		}
		// No frame arrived within the timeout, so the state is marked not running and has no
		// image.
		ss.running = false;
		return ss;
	}

	@Override
	public void addListener(ValueChangeListener listener){
		if (this.orientationNotifier != null){
				orientationNotifier.addListener(listener);
		}	
	}
	
	
	private void start() {
		screenReader.start();
		frameReader.start();
	}

	@Override
	public synchronized void stop() {
		// The null checks let stop run more than once, or before attachSocket.
		if (screenReader != null) {
			screenReader.disconnect();
			screenReader.interrupt();
		}
		if (frameReader != null) {
			frameReader.requestStop();
			frameReader.interrupt();
		}

		this.frameReader = null;
		this.screenReader = null;
	}

	@Override
	public boolean isRunning() {
		return screenReader != null && screenReader.isRunning();
	}

	public BufferedImage captureImage() throws InterruptedException {
		return frameReader.takeImage();
	}

	public boolean isFrameReady(long timeout) {
		if (frameReader != null) {
			return frameReader.awaitRunning(timeout);
		}
		return false;
	}

	private BufferedImage rotateImage(BufferedImage originalImage, double ang) {
		if (originalImage == null) {
			return null;
		}
		int w = originalImage.getWidth();
		int h = originalImage.getHeight();
		BufferedImage rotatedImage = new BufferedImage(w, h,
				originalImage.getType());
		Graphics2D g = rotatedImage.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// Rotates about the image centre, onto a canvas of the same width, height and type.
		g.rotate(Math.toRadians(ang), w / 2, h / 2);
		g.drawImage(originalImage, null, 0, 0);
		return rotatedImage;
	}

	BufferedImage applyRotation(BufferedImage img) {
		if (img != null) {
			// An angle of 0 returns the same instance, with no copy made.
			if (angle != 0) {
				img = rotateImage(img, angle);
			}
		}
		return img;
	}	

	/**
	 * Decodes the draw's reset-instruction bytes with ImageIO, then scales the result by the
	 * draw's rate.
	 */
	public static BufferedImage decodeDraw(ScreenDraw d, boolean useCache)
			throws IOException {
		BufferedImage res = null;
		synchronized (d) {
			// Locking on the draw means that, when caching is on, decoding and storing happen once
			// per draw; with caching off the stored image is neither read nor updated.
			res = useCache ? d.getResetInstraction().getImage() : null;
			if (res == null) {
				res = ImageIO.read(new ByteArrayInputStream(d.getResetInstraction().getData()));
				if (useCache) {
					d.getResetInstraction().setImage(res);
				}
			}
		
		}
		// Example: a rate of 2 on an 800x600 decode asks fitInto for 1600x1200; a rate of 1 skips
		// scaling.
		if (d.getRate() != 1) {
			res = ImageUtils.fitInto(res, res.getWidth() * d.getRate(), res
					.getHeight() * d.getRate());
		}
		
		return res;
	}
}
