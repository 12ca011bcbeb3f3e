/*
 * Before each action runs, this converts the point of an input action on an iOS device that is in
 * analog recording mode to device coordinates. It then gives the shared TouchRecorder a touch
 * event for mouse up, down or drag. Other device types, other actions, and the after and queued
 * callbacks record nothing.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.DeviceType;
import com.torlelin.device.IosDevice;
import com.torlelin.image.deviceactions.DeviceActionListener;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.deviceactions.actions.InputAction;

import java.awt.Point;

public class IphoneTouchActionListener implements DeviceActionListener {

	@Override
	public void doBeforeAction(DeviceAction action) {
		DeviceType deviceType = action.getDeviceForExecution().getDeviceType();
		if (!(deviceType.equals(DeviceType.IOS) || deviceType.equals(DeviceType.IOS_APP)))
			return;
		// This cast is reached only after the type check above, so only IOS or IOS_APP devices get
		// here.
		if (!((IosDevice)action.getDeviceForExecution()).isAnalogRecording())
			return;
		if (!(action instanceof InputAction))
			return;
		Point point = ((IosDevice) action.getDeviceForExecution()).getImageAgent()
				.toDeviceCoords(((InputAction) action).getPoint());
		// Input types other than these three leave the switch without recording anything.
		switch (action.getType()) {
		case MouseUp: TouchRecorder.getInstance().recordEvent(TouchEvent.TOUCH_UP, point); break;
		case MouseDown: TouchRecorder.getInstance().recordEvent(TouchEvent.TOUCH_DOWN, point); break;
		case MouseDrag: TouchRecorder.getInstance().recordEvent(TouchEvent.TOUCH_MOVE, point); break;
		}
	}

	@Override
	public void doAfterAction(DeviceAction action) {
	}

	@Override
	public void actionQueued(DeviceAction deviceAction) {
	}

}
