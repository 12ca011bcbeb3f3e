/*
 * Sets a picker or wheel element to a recorded value on Android by invoking a setter on the native
 * object. configure reads the element's current value into SLIDE. internalExecute sends PICKED
 * through setValue when the class name contains "Picker", and through setCurrentItem otherwise.
 * Every other device type skips the call and still returns true.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.OperationType;
import com.torlelin.image.deviceactions.analyzer.ActionParameter;
import com.torlelin.imagestudio.commands.ScriptCommand;

public class PickerSelect extends NativeElementAction {
	@Override
	public void configure() {
		UiNode nativeElement = (UiNode) parameters.get(ActionParameter.CONSUMER);
		AbstractDevice device = (AbstractDevice) parameters.get(ActionParameter.DEVICE);
		// The combined condition holds only for Android. A WheelView reads getCurrentItem; any
		// other class reads getValue.
		if (!device.getDeviceType().equals(DeviceType.IOS) && !device.getDeviceType().equals(DeviceType.IOS_APP) && device.getDeviceType().equals(DeviceType.ANDROID)) {
			String nativeClassName = nativeElement.getPropertyValue("class");
			String method = "";
			if (nativeClassName.equals("com.anglelabs.wheel.WheelView")) {
				method = "method:getCurrentItem";
			} else {
				method = "method:getValue";
			}
			parameters.put(ActionParameter.SLIDE, device.invokeOperation(nativeElement, OperationType.GET_PROPERTY, method).getResult());
		}
	}

	@Override
	protected boolean internalExecute() {
		UiNode nativeElement = (UiNode) parameters.get(ActionParameter.CONSUMER);
		AbstractDevice device = (AbstractDevice) parameters.get(ActionParameter.DEVICE);
		String picked = (String) parameters.get(ActionParameter.PICKED);
		if (!device.getDeviceType().equals(DeviceType.IOS) && !device.getDeviceType().equals(DeviceType.IOS_APP)) {
			if (device.getDeviceType().equals(DeviceType.ANDROID)) {
				String nativeClassName = nativeElement.getPropertyValue("class");
				String method = "";
				// The call string has the form "method:<name>,i:<value>". For example, PICKED "5"
				// on a NumberPicker gives "method:setValue,i:5". It is sent through GET_PROPERTY,
				// as SliderSlide does for setProgress.
				if (nativeClassName.contains("Picker")) { 
					method = "method:setValue,i:";
				} else {
					method = "method:setCurrentItem,i:";
				}				
				method += picked;
				device.invokeOperation(nativeElement, OperationType.GET_PROPERTY, method);
			}				
		}		
		return true;
	}

	@Override
	public String getDescription() {		
		String elementLabel = (String) parameters.get(ActionParameter.DISPLAYED_IDENTIFICATION);
		String picked = (String) parameters.get(ActionParameter.PICKED);
		// Example: "Pick 5 in Hour". A missing value prints as "null".
		return "Pick " + picked + " in " + elementLabel;
	}

	@Override
	public ScriptCommand getCommandImage() {
		return null;
	}
}
