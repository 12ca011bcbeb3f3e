package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.node.server.operations.data.PinchProperties;

import java.awt.Point;

/**
 * Turns two start points and one end point into a single device pinch call.
 */
public class PinchOperation extends Operation {

	@Override
	public String getType() {
		return "PINCH";
	}

	@Override
	public String operate(String data) {
		Device device = OperationManager.findDevice();
		PinchProperties properties = parseProperties(data, PinchProperties.class);
		device.resetState();

		// Centre between the two start fingers, e.g. x1=100, x2=300 gives centerX=200.
		int centerX = (properties.getFromX1() + properties.getFromX2()) / 2;
		int centerY = (properties.getFromY1() + properties.getFromY2()) / 2;

		int from_d = (int) Point.distance(properties.getFromX1(), properties.getFromY1(), centerX, centerY);
		int to_d = (int) Point.distance(properties.getToX1(), properties.getToY2(), centerX, centerY);
		// A larger starting distance than ending distance counts as zoom in.
		boolean zoomIn = from_d > to_d;

		// The last argument is horizontal: true when the first finger's x changes.
		device.pinch(zoomIn, centerX, centerY, Math.max(from_d, to_d),
				properties.getFromX1() != properties.getToX1());

		return null;
	}

}
