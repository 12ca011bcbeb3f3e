/*
 * Reads logcat from a locally connected Android device through ddmlib and feeds it into the ring
 * buffer inherited from LogBuffer. The constructor starts reading at once. It builds a
 * LogCatReceiverTask for the device and attaches a listener that calls handleMessage for each
 * message. It then runs the task on its own named thread. close stops the task and clears the flag
 * that isRunning reports.
 */
package com.torlelin.imagestudio.devicelog;

import com.android.ddmlib.logcat.LogCatMessage;
import com.android.ddmlib.logcat.LogCatReceiverTask;
import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.logging.Log4jConfig;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class AndroidDeviceLogger extends LogBuffer {
	public static Logger _log = Log4jConfig.getLogger(AndroidDeviceLogger.class);

	private LogcatFilter filter = null;
	AtomicBoolean running = new AtomicBoolean(false);
	protected LogCatReceiverTask logcatTask = null;

	public AndroidDeviceLogger(AbstractAndroidDevice device, int capacity, String tag) {
		super(device, capacity);
		if (tag != null) {
			filter = new LogcatFilter(tag, device);
		}

		// A failure to start is logged, not thrown, so the object still exists with running left
		// false.
		try {
			startReading();
		} catch (IOException e) {
			_log.error("Failed to register an Android logger", e);
		}
	}

	private void startReading() throws IOException {
		AbstractAndroidDevice andDevice = (AbstractAndroidDevice) device;
		logcatTask = new LogCatReceiverTask(andDevice
				.getHostDevice().getIDevice());
		AndroidLogListener listener = new AndroidLogListener(this);
		logcatTask.addLogCatListener(listener);
		LogCatReaderThread thread = new LogCatReaderThread(this, andDevice.getDeviceName()
				+ " LogCatReader");
		thread.start();
		running.set(true);
	}

	/**
	 * With a tag, messages go only into the filter's list, read through getFilter, and never reach
	 * the ring buffer. Without a tag, each message is formatted and appended.
	 */
	void handleMessage(LogCatMessage m) {
		if (filter != null) {
			filter.add(m);
		} else {
			append(LogcatHelper.formatMessage(m));
		}
	}

	@Override
	public void close() {
		logcatTask.stop();
		running.set(false);
	}

	@Override
	public boolean isRunning() {
		return running.get();
	}

	@Override
	public LogcatFilter getFilter() {
		return filter;
	}

}
