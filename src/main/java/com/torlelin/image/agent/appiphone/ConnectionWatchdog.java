/*
 * Polls the shared IosInjector once a second and, when the link looks dead, re-runs owner.init
 * through a bounded retry loop and then exits. The checks run in order: image freshness while a
 * stream thread runs, then the screen connection, then the agent port unless a reconnect is
 * underway. The loop also stops when close is requested, the owner is closed, or another
 * monitorThread replaces this one.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.utils.ThreadUtils;

public class ConnectionWatchdog extends Thread {
	final IosInjector owner;

	public ConnectionWatchdog(IosInjector owner) {
		this.owner = owner;
		this.setName("ReaderWatchDog-" + owner.instanceCounter++);
	}

	/**
	 * Volatile so a call to setRetryEnabled from another thread is seen here; when false, a failed
	 * check still ends the loop but skips the re-init.
	 */
	private volatile boolean retryEnabled = true;

	@Override
	public void run() {
		IosInjector._log.info("Connection watchdog for " + owner.deviceInfo.getSerialNumber() + " running.");

		while (!owner.closeRequested && owner.monitorThread == this && !owner.closed) {
			// Each branch that decides to re-init breaks out afterwards, so one watchdog runs at
			// most one re-init before it ends.
			if (owner.streamThread != null && !owner.streamThread.stop) {
				if (!checkImageTimeout()) {
					if (retryEnabled) {
						reinitInjector();
					}
					break;
				}
			} else if (!owner.isScreenConnected()) {
				if (retryEnabled) {
					reinitInjector();
				}
				break;
			} else if (!owner.reconnecting && isAgentPortOpen() && retryEnabled) {
				reinitInjector();
				break;
			}

			owner.pendingCount.set(0);

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}

		IosInjector._log.info("Connection watchdog for " + owner.deviceInfo.getSerialNumber() + " exiting.");
	}

	public void setRetryEnabled(boolean retryEnabled) {
		this.retryEnabled = retryEnabled;
	}

	protected void reinitInjector() {
		// Retries for up to 20 seconds with 2-second pauses; the first init that returns ends the
		// method, and attempts stop once the shared pendingCount reaches 10.
		long maxTime = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < maxTime && !owner.closeRequested && owner.monitorThread == this && !owner.closed &&
			owner.pendingCount.get() < 10) {
			try {
				IosInjector._log.info("Trying to re-init injector.");
				owner.pendingCount.incrementAndGet();
				owner.init(2000);
				return;
			} catch (Exception e) {
				IosInjector._log.warn("Could not re-init injector.", e);
				ThreadUtils.sleep(2000);
			}
		}
	}

	private boolean isAgentPortOpen() {
		return owner.getUiAutomation().checkPortOnDevice(owner.transform(BridgePort.OLD_UI).getPort());
	}

	/**
	 * Checks for time difference between current time and the time last image was read from device,
	 * and closes the connection if it is more than 11 seconds.
	 *
	 * @return true if time difference is small enough.
	 */
	private boolean checkImageTimeout() {
		// Example: a marker set at 1000 ms and a check at 12001 ms gives 11001 > 11000, so it
		// times out; -1 then disables the check until the reader stores a new marker.
		if (owner.appChangeMarker > 0 && (System.currentTimeMillis() - owner.appChangeMarker) > 11000) {
			IosInjector._log.warn("iOS instrumentationClient watchdog: no images for 11 sec, closing connection");
			owner.appChangeMarker = -1;
			owner.closeSocket(null, false);
			return false;
		}
		return true;
	}

	public void finish() {
		// The interrupt ends the one-second sleep at once instead of waiting for the next loop
		// test.
		owner.closeRequested = true;
		this.interrupt();
	}

}
