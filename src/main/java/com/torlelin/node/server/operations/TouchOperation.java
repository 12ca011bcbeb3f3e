/*
 * Performs one touch step chosen by the touchType string. DOWN, UP and MOVE go to the device's
 * reporter and return its boolean, while CLICK performs a full click. The reply is the text "true"
 * or "false".
 */
package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.node.server.operations.data.TouchProperties;

public class TouchOperation extends Operation {

	@Override
	public String getType() {
		return "TOUCH";
	}

	@Override
	public String operate(String data) {
		Device device = OperationManager.findDevice();
		TouchProperties properties = parseProperties(data, TouchProperties.class);

		boolean result = false;

		device.resetState();
		// A switch on a null String throws NullPointerException; any other unmatched value throws
		// a RuntimeException naming it.
		switch (properties.getTouchType()) {
		case "DOWN":
			// The sync flag is passed unchanged to the reporter for each of DOWN, UP and MOVE.
			result = device.getReporter().touchDown(properties.getX(), properties.getY(), properties.isSync());
			break;
		case "UP":
			result = device.getReporter().touchUp(properties.getX(), properties.getY(), properties.isSync());
			break;
		case "MOVE":
			result = device.getReporter().touchMove(properties.getX(), properties.getY(), properties.isSync());
			break;
		case "CLICK":
			// A click is always reported as "true", because the click's outcome is not checked.
			device.click(null, -1, properties.getX(), properties.getY(), 1, false, 100);
			result = true;
			break;
		default:
			throw new RuntimeException("Unknown operation: " + properties.getTouchType());

		}
		return result ? "true" : "false";

	}
}
