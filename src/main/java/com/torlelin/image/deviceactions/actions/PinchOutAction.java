/*
 * Pinch-out gesture action typed PinchOut; execution sends nothing to the device and returns
 * false.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.InputEvent;

public class PinchOutAction extends PinchInputAction{
	private static final long serialVersionUID = 55039570941962919L;
	/**
	 * Fixed radius exposed as a public constant; nothing in this class reads it.
	 */
	public static final int PINCH_OUT_RADIUS = 20;

	public PinchOutAction(Device device, InputEvent event, Point pt) {
		super(device, event, pt);
		type = ActionType.PinchOut;
	}

	@Override
	public boolean internalExecute(Device device) {
		return false;
	}
}
