/*
 * Carries everything needed to set up one device's minicap client. When the state machine runs it,
 * it installs this device's processors for SET_UP, RETRY_TO_SET_UP and FAILED_TO_CREATE and then
 * moves the device to SET_UP. endTime is the deadline RetrySetUpProcessor checks before each
 * retry.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.android.CommandRunner;

class SetUpTask implements StateRunnable {
	final MinicapRegistry registry;
	final String serial;
	final DeviceLogger deviceLogger;
	final DeviceLifecycleConfig deviceConfig;
	final IDevice iDevice;
	final DeviceSession restartedDevice;
	final CommandRunner automatorInjector;
	final long endTime;

	SetUpTask(
			final MinicapRegistry registry,
			final String serial,
			final DeviceLogger deviceLogger,
			final DeviceLifecycleConfig deviceConfig,
			final IDevice iDevice,
			final DeviceSession restartedDevice,
			final CommandRunner automatorInjector,
			final long endTime) {
		this.registry = registry;
		this.serial = serial;
		this.deviceLogger = deviceLogger;
		this.deviceConfig = deviceConfig;
		this.iDevice = iDevice;
		this.restartedDevice = restartedDevice;
		this.automatorInjector = automatorInjector;
		this.endTime = endTime;
	}

	@Override
	public void run(final int previousRetries) {
		// Holding the registry monitor keeps this from overlapping shutdown, which is synchronized
		// on the registry too; an already registered client ends the task with no transition.
		synchronized (registry) {
			if (registry.getClient(serial) != null) {
				return;
			}
			// The processors are registered before the transition below, so each state already has
			// its handler for this serial when it is entered.
			DeviceState.SET_UP.setDefaultProcessor(serial,
					(final String deviceSerial, final int retries) ->
							registry.setUpClient(
									deviceSerial, deviceLogger,
									deviceConfig, iDevice, restartedDevice, retries,
									automatorInjector)
			);
			DeviceState.RETRY_TO_SET_UP.setDefaultProcessor(serial,
					new RetrySetUpProcessor(this));
			DeviceState.FAILED_TO_CREATE.setDefaultProcessor(serial,
					new CreateFailureProcessor(this)
			);
			registry.stateMachine.transitToNamed(
					DeviceState.SET_UP,
					previousRetries + 1,
					serial
			);
		}
	}
}
