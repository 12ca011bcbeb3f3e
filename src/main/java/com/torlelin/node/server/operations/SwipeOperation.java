/*
 * Performs a swipe as a single drag from the request's start point to its end point over the given
 * duration, after resetting the device state, and returns null.
 */
package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.node.server.operations.data.SwipeProperties;

public class SwipeOperation extends Operation {

	@Override
	public String getType() {
		return "SWIPE";
	}

	@Override
	public String operate(String data) {
		Device device = OperationManager.findDevice();
		SwipeProperties properties = parseProperties(data, SwipeProperties.class);

		device.resetState();
		device.drag(0, properties.getFromX(), properties.getFromY(), properties.getToX(), properties.getToY(), properties.getDuration());

		return null;
	}

}
