/*
 * UiAutomatorClient variant that runs the automator on the device as an instrumentation test
 * package. The launch command is 'shell am instrument -w -r', then the base launch parameters,
 * then the package/runner pair, then a trailing '&'. The automator counts as outdated until this
 * serial is marked in a set shared across the JVM, and also whenever the installed-check fails or
 * throws. pushAutomatorFile installs the bundled APK; if that install throws, it uninstalls the
 * package and installs it again.
 */
package com.torlelin.device.android;

import com.torlelin.device.AbstractDeviceInfo;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.RecordingSettings;
import com.torlelin.image.agent.InternalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UiAutomatorInstrumentation extends UiAutomatorClient {
	public static final String UI_AUTOMATOR_PACKAGE = "com.torlelin.uiautomator.test";
	public static final String TEST_RUNNER_CLASS = "android.support.test.runner.AndroidJUnitRunner";

	/**
	 * Static and concurrent, so every instance and thread shares one record of the initialized
	 * serials.
	 */
	private static Set<String> installedSerials = ConcurrentHashMap.newKeySet();

	public UiAutomatorInstrumentation(AbstractDeviceInfo device, PortForwarder portForwarder, AdbExecutor adb,
	                                  DeviceLogger deviceLogger, HashMap<String, String> propertyArgs, AndroidDevice iDevice,
	                                  RecordingSettings imageCapturingMethods) {
		super(device, portForwarder, adb, deviceLogger, propertyArgs, iDevice, imageCapturingMethods);
	}

	@Override
	protected String getAutomatorName() {
		return UI_AUTOMATOR_PACKAGE;
	}

	@Override
	protected ArrayList<String> buildLaunchCommand() {
		ArrayList<String> command = new ArrayList<>();
		command.add("shell");
		command.add("am");
		command.add("instrument");
		command.add("-w");
		command.add("-r");

		command.addAll(buildLaunchParams());
		command.add(UI_AUTOMATOR_PACKAGE + "/" + TEST_RUNNER_CLASS);

		//Don't wait for instrumentation process to finish.
		command.add("&");
		return command;
	}

	@Override
	protected boolean isAutomatorOutdated() {
		// A serial not yet marked in this JVM is reported as outdated without asking the device.
		if (!installedSerials.contains(deviceInfo.getSerialNumber())) {
			return true;
		}

		try {
			if (!AndroidDeviceUtils.isUiAutomatorInstalled(adb)) {
				return true;
			}
		} catch (Exception e) {
			_log.warn("Unable to fetch UiAutomator version name", e);
			return true;
		}

		return false;
	}

	@Override
	protected void markSerialInitialized() {
		installedSerials.add(deviceInfo.getSerialNumber());
	}

	/**
	 * Install UiAutomator to device.
	 */
	@Override
	protected void pushAutomatorFile() {
		try {
			stepReporter.logInfo(" 3.5.2.1 Installing UIAutomator");
			_log.debug("Installing UiAutomation");
			long start = System.currentTimeMillis();
			try {
				// If the first install, called with true, throws, the package is uninstalled and
				// installed again with false; the other arguments are the same.
				AndroidDeviceUtils.installApk(adb, AndroidDeviceUtils.getUiAutomatorApkFile().getAbsolutePath(), true, Long.valueOf(3000));
			} catch (Exception e) {
				_log.warn("UiAutomation upgrade failed, will try to re-install it..");
				AndroidDeviceUtils.uninstallApp(adb, UI_AUTOMATOR_PACKAGE, true);
				AndroidDeviceUtils.installApk(adb, AndroidDeviceUtils.getUiAutomatorApkFile().getAbsolutePath(), false, Long.valueOf(3000));
			}
			_log.debug("UiAutomation install took: " + (System.currentTimeMillis() - start));
			
			stepReporter.logDetails(" 3.5.2.1 Installing UIAutomator", "Success");
			
		} catch (Exception e) {
			stepReporter.logException(" 3.5.2.1 Push UIAutomator file", "Failure", e);
			// Any failure, including a failed reinstall, goes to the step reporter and is rethrown
			// as an InternalException with OPERATION_FAILURE.
			throw new InternalException(null, "Failed to install UIAutomator file " + e.getMessage(), InternalException.OPERATION_FAILURE);
		}
	}
}
