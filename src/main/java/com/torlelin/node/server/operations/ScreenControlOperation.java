/*
 * Applies screen settings to the device: quality and refresh rate are each set only when the
 * request value is not -1. It does not reset the device state first.
 */
package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.node.server.operations.data.ScreenCaptureProperties;

public class ScreenControlOperation extends Operation {

	@Override
	public String getType() {
		return "screenControl";
	}

	@Override
	public String operate(String data) {
		Device device = OperationManager.findDevice();

		ScreenCaptureProperties properties = parseProperties(data, ScreenCaptureProperties.class);

		// -1 means "not given"; e.g. quality -1 with refresh rate 30 changes only the refresh
		// rate.
		if (properties.getQuality() != -1)
			device.setScreenQuality(properties.getQuality());
		if (properties.getRefrashRate() != -1)
			device.setRefreshRate(properties.getRefrashRate());
		if (properties.getScaleFactor() != -1)
			// TODO this is ambiguity in device
			;

		return null;

	}

}
