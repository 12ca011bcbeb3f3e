/*
 * Lowers a device screen's refresh mode after idle time and restores it on activity.
 * startWakeMonitor stores the mode setter, starts the idle timer and launches a WakeMonitorThread.
 * That thread calls sleepScreen once idle time passes three minutes. wakeScreen switches back to
 * the faster mode and restarts the timer. stop() sets the flag that ends the monitor loop.
 */
package com.torlelin.device;

import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.utils.SynchronizedStopWatch;

import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class ScreenSleepManager {
	protected static Logger _log = Logger.getLogger(ScreenSleepManager.class);
	/**
	 * 3 * 60 * 1000 = 180000 ms; the monitor thread compares against the same value written as a
	 * literal.
	 */
	private final long IDLE_TIMEOUT_MS = 3 * 60 * 1000;
	final SynchronizedStopWatch idleTimer = new SynchronizedStopWatch();
	final String deviceName;
	private final String serialNumber;
	private ScreenModeSetter screenListener;
	boolean screenAsleep = false;
	boolean stop = false;

	public ScreenSleepManager(AbstractDeviceInfo device) {
		this.screenListener = null;
		this.deviceName = device.getName();
		this.serialNumber = device.getSerialNumber();
	}

	public void stop() {
		this.stop = true;
	}

	public ScreenSleepManager startWakeMonitor(ScreenModeSetter screenListener) {
		this.screenListener = screenListener;
		idleTimer.start();
		Thread t = new WakeMonitorThread(this, screenListener);
		t.setName(this.serialNumber + " wake monitor");
		t.start();
		return this;
	}

	/**
	 * The mode changes only when a setter exists and the screen is asleep, but the idle timer
	 * restarts on every call, so any activity postpones the next sleep. A failure is rethrown as a
	 * RuntimeException and leaves screenAsleep true.
	 */
	public void wakeScreen() {
		if (screenListener != null && screenAsleep) {
			try {
				screenListener.setScreenMode(ScreenRunMode.RATE_500);
				this.screenAsleep = false;
				_log.info("The screen of device " + deviceName + " was waken");
			} catch (IOException e) {
				_log.error("Failed to wake the screen of device " + deviceName, e);
				throw new RuntimeException(e.getMessage());
			}
		}
		idleTimer.restart();
	}

	@SneakyThrows
	final void sleepScreen() {
		// The IOException is rethrown unchecked through SneakyThrows, and the monitor thread stops
		// when it catches it.
		if (screenListener != null && !screenAsleep) {
			try {
				screenListener.setScreenMode(ScreenRunMode.RATE_3000);
				this.screenAsleep = true;
				_log.info(" The screen of device " + deviceName + " was set to sleep (screen every 3 seconds)");
			} catch (IOException e) {
				_log.error("Failed to make asleep the screen of device " + deviceName, e);
				throw e;
			}
		}
	}

}
