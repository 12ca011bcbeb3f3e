/*
 * Keeps the states of locally attached WP8 devices in line with what the IpOverUsbEnum utility
 * reports. start schedules a MonitorTask on the shared executor, which calls updateDeviceStatuses
 * 2 seconds after scheduling and then with 3 seconds between runs. Each run reads the enumerator
 * output, parses the single connected serial number and fetches the emulator IP list. It then
 * marks each non-remote device Unknown, Error, Offline or Ready, based on the utility's last
 * status and the serial match. Once the utility is found missing or failing, the monitor latches
 * stopped and later runs return at once.
 */
package com.torlelin.image.agent.wp.connectivity;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.wp.messages.WPDeviceListMsg;
import com.torlelin.image.agent.wp.WPDevice;
import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ConnectivityMonitor {
	
	/**
	 * Guards start so the task is scheduled only once per monitor.
	 */
	private boolean started = false;
	/**
	 * Set when the enumerator utility is missing or failed; nothing in this class clears it.
	 */
	private boolean stopped = false;
	
	public void start() {
		if (!started) {
			TaskExecutor.getInstance().scheduleWithFixedDelay("Windows Phone Connectivity Monitor", new MonitorTask(this), 2, 3, TimeUnit.SECONDS);			
			started = true;
		}
	}
	
	public synchronized void updateDeviceStatuses() {
		if (stopped) {
			return;
		}
		Set<DeviceType> types = new HashSet<DeviceType>();
		types.add(DeviceType.WP8);
		List<Device> foundDevices = DeviceManager.getInstance().findDevices(types);
		if (foundDevices == null || foundDevices.isEmpty()) {
			// No devices connected - no need to check them	 
			return;		
		}

		String output = WPConnectivityUtil.getInstance().getIpOverUSBEnumOutput();
		// Call order matters: getIpOverUSBEnumOutput records missing-utility or error statuses,
		// and parsing non-null output records the device-count status that the loop reads.
		String serialNumber = WPConnectivityUtil.getInstance().getDeviceSerialNumber(output);
		WPDeviceListMsg deviceList = null;
		try {
			// On failure deviceList stays null; updateDeviceIps then catches the resulting
			// exception and reports no update.
			deviceList = WPDeviceManager.getInstance().listDevicesWithIpAddresses();
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (Device device : foundDevices) {
			// Remote devices are skipped.
			if (device.getDeviceInfo().isRemote()) {
				continue;
			}
			boolean ipUpdated = false;
			boolean emulator = device.getDeviceInfo().isEmulator();
			if (emulator) {
				// Update the IPs of the emulator instance.
				ipUpdated = WPConnectivityUtil.getInstance().updateDeviceIps((WPDevice)device, deviceList);
			}
			// Utility failure is checked first, so it overrides every per-device outcome and also
			// stops later runs.
			if (WPConnectivityUtil.getInstance().getLastStatus() == WPConnectivityUtil.STATUS_NO_UTILITY_FOUND ||
					WPConnectivityUtil.getInstance().getLastStatus() == WPConnectivityUtil.STATUS_ERROR) {
				device.setDeviceState(DeviceStatus.Unknown);
				stopped = true;
			} else if (!emulator && 
					WPConnectivityUtil.getInstance().getLastStatus() == WPConnectivityUtil.STATUS_SEVERAL_DEVICES_CONNECTED) {
				device.setDeviceState(DeviceStatus.Error);
			} else if (!ipUpdated && !device.getDeviceInfo().getSerialNumber().equalsIgnoreCase(serialNumber)) {
				DeviceManager.getInstance().notifyStopRecording(device);
				device.setDeviceState(DeviceStatus.Offline);
			} else {
				// A device already Open keeps its state; only other states are promoted to Ready.
				if (device.getState() != DeviceStatus.Open) {
					device.setDeviceState(DeviceStatus.Ready);
				}
			}			
		}		
	}	
}
