/*
 * Singleton registry that lazily creates one DeviceMonitor per device id and holds named test
 * events in time order. On first getInstance, it registers itself with DeviceManager, then starts
 * or stops monitoring as device status changes. getTestStateAt maps a time to the event in effect,
 * which DeviceMonitor.exportCsv writes into its TestState column.
 */
package com.torlelin.monitor;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceMonitorManager implements DeviceListener {
	private static DeviceMonitorManager instance = null;
	private Map<String, DeviceMonitor> monitors;
	private boolean cloudMode = false;
	/**
	 * Searched by time in getTestStateAt, so entries must stay in ascending time order;
	 * addTestEvent appends the current time, while addEventAt leaves that order to the caller.
	 */
	private List<FloatingLicense> testEvents;

	private DeviceMonitorManager() {
		monitors = new HashMap<String, DeviceMonitor>();
		testEvents = new ArrayList<FloatingLicense>();
		DeviceManager.getInstance().addDeviceListener(this);
	}
	public static DeviceMonitorManager getInstance() {
		if (instance == null)
			instance = new DeviceMonitorManager();
		return instance;
	}

	/**
	 * Creates and keeps a monitor the first time an id is asked for; later calls return that same
	 * object.
	 */
	public DeviceMonitor getMonitor(String deviceId) {
		DeviceMonitor m = monitors.get(deviceId);
		if (m == null) {
			m = new DeviceMonitor(deviceId);
			monitors.put(deviceId, m);
		}
		return m;
	}

	public void addTestEvent(String name) {
		addEventAt(new Date(), name);
	}

	public void addEventAt(Date time, String name) {
		testEvents.add(new FloatingLicense(time, name));
	}

	public boolean hasTestEvents() {
		return !testEvents.isEmpty();
	}

	/**
	 * Binary search for the name of the last event at or before when; it returns an empty string
	 * with no events or before the first one. Example: events A at 10, B at 20, C at 30 and when
	 * 25: 30 is later, center 1 (20) moves lower to 1, the gap to higher 2 is 1, so B.
	 */
	public String getTestStateAt(Date when) {
		int lower = 0;
		int higher = testEvents.size() - 1;
		if (higher < 0) {
			return "";
		}

		// check if lowest
		if (when.before((testEvents.get(0).getTime()))) {
			return "";
		}

		while (true) {
			// if check higher
			Date high_date = testEvents.get(higher).getTime();
			// Checked on every pass, so a time at or past the current upper event returns it
			// directly; this also ends the single-event case.
			if (when.after(high_date) || when.equals(high_date)) {
				return testEvents.get(higher).getName();
			}
			int center = lower + (higher - lower) / 2;
			Date center_date = testEvents.get(center).getTime();
			if (when.after(center_date) || when.equals(center_date))
				lower = center;
			else
				higher = center;
			// check if difference is 1 - enough
			if ((higher - lower) == 1) {
				return testEvents.get(lower).getName();
			}
		}
	}

	public void clearTestEvents() {
		testEvents.clear();
	}

	@Override
	public void deviceAdded(Device device) {
	}

	@Override
	public void deviceStatusChange(Device device, DeviceStatus deviceStatus) {
		// Monitoring runs only for open devices, and in cloud mode only for remote ones; any other
		// status stops it.
		if (deviceStatus == DeviceStatus.Open && (!cloudMode || device.getDeviceInfo().isRemote())) {
			DeviceManager.startMonitoring(device, cloudMode);
		} else {
			DeviceManager.stopMonitoring(device);
		}
	}

	@Override
	public void deviceEdited(Device device) {
	}

	@Override
	public void stopRecording(Device device) {
	}

	@Override
	public void deviceRemoved(Device device) {
	}

	public boolean isCloudMode() {
		return cloudMode;
	}

	public void setCloudMode(boolean cloudMode) {
		this.cloudMode = cloudMode;
	}
}
