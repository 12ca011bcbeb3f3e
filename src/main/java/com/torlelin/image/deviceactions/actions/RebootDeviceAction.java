/*
 * Tracks devices with a pending reboot. On execution, it waits up to 120 000 ms for the device to
 * come back, then resets its state.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.util.HashSet;
import java.util.Set;

public class RebootDeviceAction extends NoScreenDeviceAction {

	private static final long serialVersionUID = 7041093101163391502L;
	/**
	 * Static and shared by every instance; a device is added as soon as an action for it is built.
	 */
	private static Set<Device> waitingDevices;
	
	static {
		waitingDevices = new HashSet<>();
	}
	
	public static boolean rebootQueued(Device device) {
		return waitingDevices.contains(device);
	}
	
	public RebootDeviceAction(Device device) {
		super(device);
		waitingDevices.add(device);
		this.type = ActionType.RebootDevice;
	}
	
	@Override
	protected boolean internalExecute() {
		try {
			getDeviceForExecution().waitForDevice(120 * 1000L);
			getDeviceForExecution().resetState();
		} finally {
			// Removed even when waiting or resetting throws, so rebootQueued turns false either
			// way.
			waitingDevices.remove(getDeviceForExecution());
		}
		return true;
	}
	
	@Override
	public String getActionDescription() {
		return "Reboot Device";
	}

}
