/*
 * Loop for the owner's screen sleep. It polls once a second until the owner's stop flag is set.
 * When a setter exists, the screen is awake and idle time exceeds 180000 ms, it sleeps the screen
 * and loops again without waiting. Any exception from sleepScreen ends the thread.
 */
package com.torlelin.device;

import com.torlelin.utils.ThreadUtils;

class WakeMonitorThread extends Thread {
	final ScreenModeSetter listener;
	final ScreenSleepManager owner;

	WakeMonitorThread(ScreenSleepManager owner, ScreenModeSetter listener) {
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void run() {
		ScreenSleepManager._log.info("The wake monitor of " + owner.deviceName + " has started");

		for (;;) {
			if (owner.stop) {
				break;
			} else if (listener != null && !owner.screenAsleep && owner.idleTimer.getTime() > 180000L) {
				try {
					owner.sleepScreen();
				} catch (Exception e) {
					break; // stop running
				}
			} else {
				ThreadUtils.sleep(1000);
			}
		}
	}
}
