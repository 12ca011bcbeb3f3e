/*
 * Reboots the device with the timeout from the request and replies with the string "true" or
 * "false", taken from rebootDevice's result.
 */
package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.node.server.operations.data.RebootDeviceProperties;

public class RebootOperation extends Operation{

	@Override
	public String getType() {
		return "REBOOT";
	}
	
	@SuppressWarnings("boxing")
	@Override
	public String operate(String data) {
	Device device = OperationManager.findDevice();
		
		RebootDeviceProperties properties = parseProperties(data, RebootDeviceProperties.class);
		device.resetState();
		
		return Boolean.valueOf(device.rebootDevice(properties.getTimeout())).toString();
	}

}
