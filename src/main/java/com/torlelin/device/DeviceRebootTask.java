/*
 * Closes the Android controller and then polls until the host device reports that booting has
 * completed. Once it has, it resets the controller's state and marks it running. Until then, each
 * poll calls initDeviceState instead, and an exception during a poll is logged at debug level
 * before the next try.
 */
package com.torlelin.device;

import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.utils.ThreadUtils;

class DeviceRebootTask implements Runnable {
	final AbstractAndroidDevice controller;


	DeviceRebootTask(AbstractAndroidDevice controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		// The deadline is 1000*60*120 = 7,200,000 ms, two hours from now.
		long timeout = System.currentTimeMillis() + 1000 * 60 * 120;
		AbstractDevice._log.info("reset deviceController");
		controller.close(false);
		while (System.currentTimeMillis() < timeout) {
			// The loop waits 10 s before each check, including the first, so a check never runs
			// straight after close.
			ThreadUtils.sleep(1000 * 10);
			try {
				if (AndroidDeviceUtils.isBootCompleted(controller.getHostDevice())) {
					AbstractDevice._log.info("try to reinit deviceController");
					controller.resetState();
					// running is set only after resetState returns; if resetState throws, the
					// catch logs it and the loop polls again.
					controller.running = true;
					AbstractDevice._log.info("reinit deviceController success");
					break;
				} else {
					AbstractDevice._log.warn("waiting for device booting complete ");
					controller.initDeviceState();
				}
			} catch (Exception e) {
				AbstractDevice._log.debug("reinit deviceController failed , will try again", e);
			}
		}
	}
}
