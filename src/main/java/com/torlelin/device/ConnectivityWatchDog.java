/*
 * Background daemon thread that, about every 10 seconds, compares the local Android devices known
 * to DeviceManager with the adb device list from DeviceBridgeManager and updates each device's
 * status. run calls checkDevices, logs any failure, sleeps, and only then checks the stop flag, so
 * stopWatchDog takes effect after the current sleep. Each pass resets two counters that
 * checkAndroidDevice increments, and killAdbServer runs when every local device counted in the
 * pass was reported offline. getDeviceSerialNumber is a separate static helper that asks adb for a
 * localhost device's serial.
 */
package com.torlelin.device;

import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ThreadUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

class ConnectivityWatchDog extends Thread {
	private static Logger _log = Logger.getLogger(ConnectivityWatchDog.class.getName());

	/**
	 * Volatile so that a stopWatchDog call from another thread is seen by the loop.
	 */
	private volatile boolean stop = false;
	/**
	 * Both counters are per-pass values, reset at the start of each checkDevices pass that gets a
	 * device list.
	 */
	private int errorCount = 0;
	private int deviceCount = 0;

	public ConnectivityWatchDog() {
		super("Devices Connectivity Watch Dog");
		this.setDaemon(true);
	}

	public void stopWatchDog() {
		stop = true;
	}

	public void run() {
		while (true) {
			try {
				checkDevices();
			} catch (Exception e) {
				_log.error("CheckDevices Thread Failure.", e);
			}
			ThreadUtils.sleep(10000);
			if (stop) {
				break;
			}
		}
	}

	private void checkDevices() throws IOException {
		// Passes are skipped entirely while the local bridge is disabled.
		if (DeviceBridgeManager.getInstance().isLocalBridgeDisabled()) {
			return;
		}

		Set<DeviceType> set = new HashSet<DeviceType>();
		set.add(DeviceType.ANDROID);
		Map<String, String> devicesMap = DeviceBridgeManager.getInstance().listAdbDevices();
		// A null list ends the pass before the counters are reset or any status changes.
		if (devicesMap == null)
			return;

		errorCount = 0;
		deviceCount = 0;

		for (Iterator<?> iterator = DeviceManager.getInstance().findDevices(set).iterator(); iterator.hasNext();) {
			Device device = (Device) iterator.next();
			checkAndroidDevice((AdbDevice) device, devicesMap);
		}

		// For example, with two local devices both offline the count is 2 of 2 and adb is killed;
		// with one of two offline it is not, and with no local devices it never is.
		if (errorCount > 0 && errorCount >= deviceCount) {
			killAdbServer();
		}
	}

	/**
	 * SneakyThrows lets an IOException from starting adb escape unchecked; the process is started
	 * but neither waited on nor read.
	 */
	@SneakyThrows
	protected static void killAdbServer() {
		_log.warn("adb kill server");
		if (OperatingSystemUtil.isOsx()) {
			new ProcessBuilder(StudioConfiguration.getInstance2().getAdbPath(), "kill-server").directory(null)
					.start();
		} else {
			Runtime.getRuntime().exec(new String[] { StudioConfiguration.getInstance2().getAdbPath(), "kill-server" });
		}
	}

	/**
	 * Only names starting with "localhost", ignoring case, are queried through adb getprop
	 * ro.serialno, taking the first output line. Any other name, a failure or empty output returns
	 * the name itself, and a null name returns null.
	 */
	protected static String getDeviceSerialNumber(String aDeviceName) {
		String serialNumber = null;
		try {
			if (aDeviceName != null && aDeviceName.toLowerCase().startsWith("localhost")) {
				Process process = null;
				if (OperatingSystemUtil.isOsx()) {
					process = new ProcessBuilder(StudioConfiguration.getInstance2().getAdbPath(),
							"-s", aDeviceName, "shell", "getprop", "ro.serialno").directory(null).start();
				} else {
					process = Runtime.getRuntime().exec(new String[] { StudioConfiguration.getInstance2().getAdbPath(), "-s",
							aDeviceName, "shell", "getprop", "ro.serialno" });
				}
				InputStream inputStream = process.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				serialNumber = reader.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (serialNumber == null) { // fall back to the device name
			serialNumber = aDeviceName;
		}
		return serialNumber;
	}

	private void checkAndroidDevice(AdbDevice device, Map<String, String> devicesMap) {
		// Remote devices are neither updated nor counted toward deviceCount.
		if (!device.getDeviceInfo().isRemote()) {
			try {
				String deviceSerialNumber = device.getDeviceInfo().getAdbSerialNumber();
				deviceCount++;
				// Presence is tested as a substring of the whole map's text, so a serial that
				// appears inside another key or value counts as present.
				if (devicesMap.entrySet().isEmpty() || !devicesMap.entrySet().toString().contains(deviceSerialNumber)) {
					device.setDeviceState(DeviceStatus.Offline);
				}
				// Later entries can override the Offline set above: an exact "unauthorized" gives
				// Unauthorized, "offline" in any case gives Error and is counted, and "device"
				// gives Ready unless the device is currently Open.
				for (Map.Entry<String, String> entry : devicesMap.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					if (key.equals(deviceSerialNumber) && value.equals("unauthorized")) {
						device.setDeviceState(DeviceStatus.Unauthorized);
					} else if (key.equals(deviceSerialNumber) && value.equalsIgnoreCase("offline")) {
						errorCount++;
						device.setDeviceState(DeviceStatus.Error);
					} else {
						if (!device.getState().equals(DeviceStatus.Open)) {
							if (key.equals(deviceSerialNumber)) {
								if (value.equals("device")) {
									device.setDeviceState(DeviceStatus.Ready);
								}
							}
						}
					}
				}

			} catch (Exception e) {
				// Failures are logged per device, so the remaining devices in the pass are still
				// checked.
				_log.warn("checkAndroidDevice Exception", e);
			}
		}
	}
}
