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

		// Absolute gaps between the two start fingers, e.g. x1=100, x2=300 gives diffX=200.
		int diffX = properties.getFromX1() > properties.getFromX2() ? properties.getFromX1() - properties.getFromX2()
				: properties.getFromX2() - properties.getFromX1();
		int diffY = properties.getFromY1() > properties.getFromY2() ? properties.getFromY1() - properties.getFromY2()
				: properties.getFromY2() - properties.getFromY1();

		int from_d = (int) Point.distance(properties.getFromX1(), properties.getFromY1(), diffX, diffY);
		int to_d = (int) Point.distance(properties.getToX1(), properties.getToY2(), diffX, diffY);
		// A larger starting distance than ending distance counts as zoom in.
		boolean zoomIn = from_d > to_d;

		device.pinch(zoomIn, diffX, diffY, Math.max(from_d, to_d),
				properties.getFromX1() == properties.getToX1());

		return null;
	}

}
