/*
 * Handles the INIT request: it finds the target device, parses the request data and resets the
 * device state, returning null.
 */
package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.node.server.operations.data.InitDeviceProperties;

public class InitDeviceOperation extends Operation {

	@Override
	public String getType() { 
		return "INIT";
	}

	@Override
	public String operate(String data) {
		
		_log.info("Started init device operation");
		// findDevice throws when no device can be located, so nothing is reset in that case.
		final Device device = OperationManager.findDevice();
		_log.info("Found device "+device);
		InitDeviceProperties properties = parseProperties(data, InitDeviceProperties.class);

		device.resetState();
		_log.info("Finished init injector");
		return null; 
	}

}
