/*
 * Pinch-in gesture action typed PinchIn; execution sends nothing to the device and returns false.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.InputEvent;

public class PinchInAction extends PinchInputAction{
	private static final long serialVersionUID = -8076765304833315867L;
	/**
	 * Fixed radius exposed as a public constant; nothing in this class reads it.
	 */
	public static final int PINCH_IN_RADIUS = 20;

	public PinchInAction(Device device, InputEvent event, Point pt) {
		super(device, event, pt);
		type = ActionType.PinchIn;
	}

	@Override
	public boolean internalExecute(Device device) {
		return false;
	}
}
