/*
 * Handles the FAILED_TO_CREATE state for one device: it logs a warning and moves the device to
 * UNKNOWN_DEVICE, counting one more retry.
 */
package com.torlelin.device.android.minicap;

class CreateFailureProcessor implements NamedProcessor {
	final SetUpTask setUpTask;

	CreateFailureProcessor(final SetUpTask setUpTask) {
		this.setUpTask = setUpTask;
	}

	@Override
	public void process(final String serial, final int retries) {
		MinicapRegistry.LOG.warnLazy(() -> "Failed to create a minicap client for device #" +
				serial);
		setUpTask.registry.stateMachine.transitToNamed(DeviceState.UNKNOWN_DEVICE,
				retries + 1, serial);
	}
}
