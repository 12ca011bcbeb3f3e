/*
 * Handles RETRY_TO_SET_UP: it waits the configured restart timeout and moves the device back to
 * SET_UP, or to FAILED_TO_CREATE when the wait would pass SetUpTask.endTime or the registry is no
 * longer active.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.ThreadUtils;

class RetrySetUpProcessor implements NamedProcessor {
	private int retries;
	final SetUpTask setUpTask;

	RetrySetUpProcessor(final SetUpTask setUpTask) {
		this.setUpTask = setUpTask;
	}

	@SuppressWarnings("SyntheticAccessorCall")
	@Override
	public void process(final String serial, final int retries) {
		// Kept in a field so giveUp can pass on the retry count.
		this.retries = retries;
		long restartTimeout = setUpTask.deviceConfig.getRestartTimeout().toMillis();
		long newEndTime = System.currentTimeMillis() + restartTimeout;
		// With endTime 10 s away and a 3 s restart timeout, the thread sleeps 3 s and returns to
		// SET_UP; with a 12 s timeout it gives up at once. After the sleep only active can change
		// the outcome, since newEndTime is fixed.
		if (!isWithinDeadline(newEndTime)) {
			giveUp(serial);
			return;
		}
		ThreadUtils.sleep(restartTimeout);
		if (isWithinDeadline(newEndTime)) {
			setUpTask.registry.stateMachine.transitToNamed(
					DeviceState.SET_UP,
					retries + 1, serial
			);
			return;
		}
		giveUp(serial);
	}

	private boolean isWithinDeadline(final long newEndTime) {
		return newEndTime < setUpTask.endTime &&
				setUpTask.registry.active.get();
	}

	private void giveUp(final String serial) {
		MinicapRegistry.LOG.debugLazy(() -> "Even after a few retries during " +
				setUpTask.deviceConfig.getRetryInterval().toMillis() +
				", no minicap client could be created for #" + serial);
		setUpTask.registry.stateMachine.transitToNamed(DeviceState.FAILED_TO_CREATE,
				retries + 1, serial);
	}
}
