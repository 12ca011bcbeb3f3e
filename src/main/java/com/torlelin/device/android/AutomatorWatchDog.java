/*
 * Thread that checks its UiAutomatorClient once a second and calls init whenever the client is not
 * running while the device is interactive. Each consecutive check that still finds it stopped
 * raises the owner's attemptCount, and the fifth makes the watchdog finish. The loop also ends
 * when the owner's watchDogRequired flag becomes true, when the owner's watchDog field no longer
 * points to this thread, or on interrupt.
 */
package com.torlelin.device.android;

public class AutomatorWatchDog extends Thread {
	final UiAutomatorClient owner;
	
	public AutomatorWatchDog(UiAutomatorClient owner) {
		this.owner = owner;
		setName("AutomatorWatchDog-"+owner.deviceInfo.getSerialNumber());
		UiAutomatorClient._log.info("Running UiAutomator watchDog for " + owner.deviceInfo.getSerialNumber());
	}
	
	@Override
	public void run() {
		while (!owner.watchDogRequired && owner.watchDog == this) {
			if (!owner.isRunning() && owner.isDeviceInteractive()) {
				try {
					owner.init();
				} catch (Exception e) {
					UiAutomatorClient._log.warn("Unsuccessful init automator injector trial", e);
				}
			}
			if (!owner.isRunning() && owner.isDeviceInteractive()) {
				int attemptCount = owner.attemptCount.incrementAndGet();
				UiAutomatorClient._log.warn(attemptCount + " consecutive failures to init UiAutomator");
				if (attemptCount > 4) {
					finish();
				}
			} else {
				owner.attemptCount.set(0);
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
		
		UiAutomatorClient._log.info("UiAutomator watchDog for " + owner.deviceInfo.getSerialNumber() + "has stopped.");
	}
	
	public void finish() {
		UiAutomatorClient._log.info("Terminating UiAutomator watchDog for " + owner.deviceInfo.getSerialNumber());
		owner.watchDogRequired = true;
		// The interrupt wakes the loop from its one-second sleep so it exits at once.
		interrupt();
	}
}
