/*
 * Base for socket-connected screen clients. A subclass's attachSocket sets `out`, and from then on
 * each command is written as one JSON ScreenFeedback line and flushed. The current app, the
 * current activity and the restrict activity sit in atomic references so other threads can read
 * them. The `stopped` flag makes reader-error handling close the socket at most once. addListener
 * and getFrame do nothing here and are left for subclasses to override.
 */
package com.torlelin.device.android;

import com.torlelin.capture.listener.FrameListener;
import com.torlelin.device.ValueChangeListener;
import com.torlelin.device.ValueListener;
import com.torlelin.device.events.DeviceEventListener;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public abstract class AbstractScreenClient implements DeviceStateView {

	static Logger _log = Logger.getLogger(AbstractScreenClient.class);

	protected AtomicReference<String> currentAppRef = new AtomicReference<String>(null);
	protected AtomicReference<String> restrictActivityRef = new AtomicReference<String>(null);
	protected AtomicReference<String> currentActivityRef = new AtomicReference<String>(null);
	/**
	 * Set by the first reader error or by markStopped; handleReaderError relies on getAndSet so
	 * that only the first caller logs and closes.
	 */
	protected AtomicBoolean stopped = new AtomicBoolean(false);
	/**
	 * A Boolean rather than a boolean, so a null value counts as unknown and makes the next
	 * setScreenshotEnabled send its command.
	 */
	protected Boolean screenshotEnabled = true;
	protected OutputStream out = null;
	protected Socket socket;
	protected DeviceEventListener deviceListener;
	protected ValueListener deviceHandler;

	public void setDeviceListener(DeviceEventListener deviceListener) {
		this.deviceListener = deviceListener;
	}

	public void setDeviceHandler(ValueListener sender) {
		this.deviceHandler = sender;
	}

	/**
	 * Starts at -1, the same value OrientationNotifier treats as no orientation.
	 */
	protected int orientation = -1;
	protected FrameListener screenProvider;

	@Override
	public int getOrientation() {
		return orientation;
	}

	@Override
	public String getCurrentActivity() {
		return currentActivityRef.get();
	}

	@Override
	public String getRestrictActivity() {
		return restrictActivityRef.get();
	}

	@Override
	public String getCurrentApp() {
		return currentAppRef.get();
	}

	@Override
	public void setScreenMode(ScreenRunMode mode) {
		sendCommand("screen_mode", mode.name());
	}

	@Override
	public synchronized void setScreenshotEnabled(boolean value) {
		// Sends only when the flag changes, so repeating the same value causes no socket traffic.
		if (screenshotEnabled == null || screenshotEnabled != value) {
			sendCommand("take_screenShot", Boolean.toString(value));
			screenshotEnabled = value;
		}
	}

	@SneakyThrows
	protected void sendCommand(String type, String value) {
		final Gson gson = new Gson();
		final ScreenFeedback fb = new ScreenFeedback();
		fb.setType(type);
		fb.setValue(value);
		final String json = gson.toJson(fb);
		// The trailing newline ends each message, so the receiver can read one JSON object per
		// line.
		out.write((json + "\n").getBytes());
		out.flush();
	}

	public abstract void attachSocket(Socket socket2);

	protected void handleReaderError(Exception e) {
		// getAndSet makes this block run only once, even if several readers fail together.
		if (!stopped.getAndSet(true)) {
			// An error with its stack trace is logged only when the client still runs on an open
			// socket; any other case gets a plain warning.
			if (isRunning() && socket != null && !socket.isClosed()) {
				if (isRunning()) {
					_log.error("Stop reader thread", e);
				}
			} else {
				_log.warn("Stop reader thread");
			}
			closeSocket();
		}
	}

	protected void closeSocket() {
		if (socket != null) {
			try {
				_log.info("close uiautomator socket");
				socket.close();
			} catch (IOException ignored) {
			}
			// Clearing the field makes later closeSocket calls do nothing.
			socket = null;
		}
	}

	public abstract void stop();


	public void addListener(ValueChangeListener orientationListener) {
	}

	public ScreenState getFrame(long i) {
		return null;
	}

	/**
	 * Sets the flag without closing the socket, so a later handleReaderError neither logs nor
	 * closes.
	 */
	public void markStopped() {		
		stopped.set(true);
		
	}

	public void setScreenProvider(FrameListener screenListener) {
		this.screenProvider = screenListener;
		
	}

	public void bindDeviceHandler(ValueListener deviceHandler) {
		this.deviceHandler = deviceHandler;
		
	}
}
