/*
 * Moves a slider or seek bar to a recorded position. configure reads the element's current value
 * into SLIDE. internalExecute writes SLIDE back, through the "slide" property on iOS or
 * setProgress on Android. It then re-reads the value and fails unless the two strings match
 * exactly. The description shows the integer part of the value.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.OperationType;
import com.torlelin.image.deviceactions.analyzer.ActionParameter;
import com.torlelin.imagestudio.commands.ScriptCommand;

public class SliderSlide extends NativeElementAction {

	@Override
	public void configure() {
		UiNode nativeElement = (UiNode) parameters.get(ActionParameter.CONSUMER);
		AbstractDevice device = (AbstractDevice) parameters.get(ActionParameter.DEVICE);
		parameters.put(ActionParameter.SLIDE, getSlideValue(device, nativeElement));
	}

	/**
	 * iOS and iOS app read the "slide" property, and Android calls getProgress. Any other device
	 * type gets null.
	 */
	private String getSlideValue(AbstractDevice device, UiNode nativeElement) {
		if (device.getDeviceType().equals(DeviceType.IOS) || device.getDeviceType().equals(DeviceType.IOS_APP)) {
			return device.invokeOperation(nativeElement, OperationType.GET_PROPERTY, "slide").getResult();
		} else if (device.getDeviceType().equals(DeviceType.ANDROID)) {
			return device.invokeOperation(nativeElement, OperationType.GET_PROPERTY, "method:getProgress").getResult();
		}
		return null;
	}
	
	@Override
	protected boolean internalExecute() {
		UiNode nativeElement = (UiNode) parameters.get(ActionParameter.CONSUMER);
		AbstractDevice device = (AbstractDevice) parameters.get(ActionParameter.DEVICE);
		String slide = (String) parameters.get(ActionParameter.SLIDE);
		if (device.getDeviceType().equals(DeviceType.IOS) || device.getDeviceType().equals(DeviceType.IOS_APP)) {
			device.invokeOperation(nativeElement, OperationType.SET_PROPERTY, "slide", slide);
		} else if (device.getDeviceType().equals(DeviceType.ANDROID)) {	
			device.invokeOperation(nativeElement, OperationType.GET_PROPERTY, "method:setProgress,i:" + slide);
		}
		// Verification re-reads the value from the device. This is exact string equality, so "0.5"
		// against "0.50" counts as a failure and throws.
		if (!slide.equals(getSlideValue(device, nativeElement))) {
			throw new RuntimeException("Failed to slide.");
		}
		return true;
	}

	@Override
	public String getDescription() {
		UiNode nativeElement = (UiNode) parameters.get(ActionParameter.CONSUMER);
		// The label prefers id, then accessibilityLabel, then text.
		String elementLabel = nativeElement.getPropertyValue("id") != null ? nativeElement.getPropertyValue("id") : (nativeElement.getPropertyValue("accessibilityLabel") != null ? nativeElement.getPropertyValue("accessibilityLabel") : (nativeElement.getPropertyValue("text")));
		String slide = (String) parameters.get(ActionParameter.SLIDE);
		// The fraction is cut off, not rounded. "42.9" becomes "42", and "0.75" becomes "0".
		if (slide.contains(".")) {
			slide = slide.substring(0, slide.indexOf('.'));
		}
		return  "Slide " + elementLabel + " to " + slide;
	}

	@Override
	public ScriptCommand getCommandImage() {
		return null;
	}
}
