/*
 * Holds a device's monitors, indexed by group, and drives their sampling on a background thread.
 * startMonitor spawns a MonitorThread, which calls execute whenever intervalMillis has passed
 * since lastRunTime. execute reads one value per group and records it on every monitor in that
 * group. Samples collect inside each monitor until drainMonitors hands the monitors over. The
 * manager is also the DeviceIdProvider for samples, and stopping clears that id.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class MonitorManager implements DeviceIdProvider {
	
	static Logger log = Logger.getLogger(MonitorManager.class.getName());
	private ArrayList<Monitor> monitors = new ArrayList<Monitor>();
	private HashMap<String, ArrayList<Monitor>> monitorsByGroup = new HashMap<String, ArrayList<Monitor>>();
	private boolean isRunning = false;
	boolean stop = false;
	private Thread thread = null;
	long lastRunTime = -1;
	long startTime = -1;

	long intervalMillis = 30 * 1000;
	private String deviceId = null;

	public void addMonitor(Monitor monitor) {
		log.info("Add monitor " + monitor);
		monitors.add(monitor);
		// group() is called on each use, so a monitor must return the same group every time. The
		// first monitor of a group creates its list.
		if(!monitorsByGroup.containsKey(monitor.group())) {
			ArrayList<Monitor> sameGroupMonitors = new ArrayList<Monitor>();
			monitorsByGroup.put(monitor.group(), sameGroupMonitors);
		}
		monitorsByGroup.get(monitor.group()).add(monitor);
	}
	
	public ArrayList<Monitor> drainMonitors(){
		// Swaps in fresh collections and returns the old list, whose monitors still hold their
		// samples. The group map is reset too, so execute sees no monitors until new ones are
		// added.
		ArrayList<Monitor> temp = monitors;
		monitors = new ArrayList<Monitor>();
		monitorsByGroup = new HashMap<String, ArrayList<Monitor>>();
		return temp;
	}
	
	public void execute(){
		for(String group: monitorsByGroup.keySet()) {
			ArrayList<Monitor> sameGroup = monitorsByGroup.get(group);
			long monitorRunTime = System.currentTimeMillis();
			// Only the first monitor of the group reads. For example, all three iOS monitors share
			// "ios", so one read serves them all, and each formats the value under its own data
			// type.
			Object val = sameGroup.get(0).readValue();
			for(Monitor monitor: sameGroup) {
				monitor.recordValue(val, monitorRunTime, startTime);
			}
		}
		lastRunTime = System.currentTimeMillis();
	}
	
	public ArrayList<Monitor> getMonitors(){
		return this.monitors;
	}

	public void stopMonitor() {
		
		stop = true;
		if (thread != null){
			try {
				// Waits at most 2 s for the thread to notice stop; an interrupt ends the wait
				// early.
				thread.join(2000);
			} catch (InterruptedException e) {				
			}
		}
		
		isRunning = false;
		// release the device id
		deviceId = null;
	}
	
	public void startMonitor() {
		if(isRunning){
			return;
		}
		
		stop = false;
		startTime = System.currentTimeMillis();
		thread = new MonitorThread(this, "Device Monitors Thread");
		thread.start();
		
		isRunning = true;
	}

	public boolean isRunning() {
		return isRunning;
	}
	
	public void stop() {
		// release the device id
		deviceId = null;
	}
	
	// Returns the monitor of type
	public static Monitor createMonitor(Device device, String type, DeviceIdProvider owner) {
		// Type matching: cpu and battery compare ignoring case, but memory matches any
		// case-sensitive prefix of "memory", such as "mem". Android also accepts "cmd:" types, and
		// anything unmatched throws.
		if(device.getDeviceType() == DeviceType.ANDROID) {
			if(Monitor.CPU_TYPE.equalsIgnoreCase(type)) {
				return new AndroidCpuMonitor(device, "", owner);
			} else if(Monitor.MEMORY_TYPE.startsWith(type)) {
				return new AndroidMemoryMonitor(device, "", owner);
			} else if(Monitor.BATTERY_TYPE.equalsIgnoreCase(type)) {
				return new AndroidBatteryMonitor(device, "", owner);
			} else if (type.startsWith("cmd:")) {
				return new CommandLineMonitor(device, type, owner);
			}
		} else if(device.getDeviceType() == DeviceType.IOS || device.getDeviceType() == DeviceType.IOS_APP) {
			if(Monitor.CPU_TYPE.equalsIgnoreCase(type)) {
				return new IosAppCpuMonitor(device, "", owner);
			} else if(Monitor.MEMORY_TYPE.startsWith(type)) {
				return new IosAppMemoryMonitor(device, "", owner);
			} else if(Monitor.BATTERY_TYPE.equalsIgnoreCase(type)) {
				return new IosAppBatteryMonitor(device, "", owner);
			}
		} else if(device.getDeviceType() == DeviceType.WP8) {
			if(Monitor.CPU_TYPE.equalsIgnoreCase(type)) {
				return new WindowsPhoneCpuMonitor(device, "", owner);
			} else if(Monitor.MEMORY_TYPE.startsWith(type)) {
				return new WindowsPhoneMemoryMonitor(device, "", owner);
			} else if(Monitor.BATTERY_TYPE.equalsIgnoreCase(type)) {
				return new WindowsPhoneBatteryMonitor(device, "", owner);
			}
		}
		
		throw new RuntimeException("Unknown monitor: " + type + " for device type: " + device.getDeviceType());
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public long getIntervalMillis() {
		return intervalMillis;
	}

	public void setIntervalMillis(long intervalMillis) {
		this.intervalMillis = intervalMillis;
	}
}
