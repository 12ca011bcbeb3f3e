/*
 * Taps a checkable native element (check box, toggle button or switch) to bring it to a recorded
 * checked state. configure reads the element's state from the device and stores it under CHECKED
 * as a string. On Android, internalExecute compares that stored value with the live isChecked
 * result and reports the command as ignored when they already match; otherwise it taps the element
 * centre. The element's class chooses the wording of both descriptions and ignore messages.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.device.ForegroundAppInfo;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.OperationType;
import com.torlelin.image.deviceactions.analyzer.ActionParameter;
import com.torlelin.image.deviceactions.analyzer.CommandIgnoredException;
import com.torlelin.imagestudio.commands.ScriptCommand;

import java.awt.Point;

public class CheckToggle extends NativeElementAction {
	@Override
	public String getDescription() {
		// CHECKED must already be set, normally by configure. Any value other than "true"
		// (ignoring case) reads as unchecked.
		boolean checked = ((String) parameters.get(ActionParameter.CHECKED)).equalsIgnoreCase("true");
		String elementLabel = (String) parameters.get(ActionParameter.DISPLAYED_IDENTIFICATION);
		UiNode consumerElement = (UiNode) parameters.get(ActionParameter.CONSUMER); 
		String elementClassValue = consumerElement.getPropertyValue("class");
		// Example: a ToggleButton labelled "Wifi" with CHECKED "true" gives "Toggle Wifi on". A
		// plain check box with the same values gives "Check Wifi".
		if (elementClassValue.equals("android.widget.ToggleButton") || elementClassValue.equals("ToggleSwitch")) {
			return "Toggle " + elementLabel + (checked ? " on" : " off");
		} 
		if (elementClassValue.equals("UISwitch")) {
			return "Switch " + elementLabel + (checked ? " on" : " off");
		}		
		return (checked ? "Check " : "Uncheck ") + elementLabel;
	}

	@Override
	public ScriptCommand getCommandImage() {
		return null;
	}

	@Override
	protected boolean internalExecute() {
		UiNode nativeElement = (UiNode) parameters.get(ActionParameter.CONSUMER);
		AbstractDevice device = (AbstractDevice) parameters.get(ActionParameter.DEVICE);
		ForegroundAppInfo activity = (ForegroundAppInfo) parameters.get(ActionParameter.ACTIVITY);
		
		// An open keyboard is dismissed before the state check and before the tap.
		if (activity != null && activity.keyboardOpen) {
			device.dismissKeyboard();
		}
		
		String checkedState = (String) parameters.get(ActionParameter.CHECKED);		
		// Only an Android device can pass this test. There, an exact string match between the
		// stored state and the live isChecked result means the element is already in the target
		// state. A tap would flip it away again, so the command is reported as ignored instead.
		if (!device.getDeviceType().equals(DeviceType.IOS) && !device.getDeviceType().equals(DeviceType.IOS_APP) && device.getDeviceType().equals(DeviceType.ANDROID) && checkedState.equals(device.invokeOperation(nativeElement, OperationType.GET_PROPERTY, "method:isChecked").getResult())) {
			String className = nativeElement.getPropertyValue("class");
			boolean isOn = "true".equals(checkedState);
			String status = null;
			if (className.equals("android.widget.ToggleButton") || className.equals("ToggleSwitch")) {
				status = "toggled " + (isOn ? " on" : " off");
			} else {
				if (className.equals("UISwitch")) {
					status = "switched " + (isOn ? " on" : " off");
				}  else {
					status = (isOn ? "checkd" : "unchecked");
				}
			}
			throw new CommandIgnoredException("Already " + status + ".");
		}	
		Point pointToClick = getCenter(nativeElement);
		// Only a centre past the physical width or height is rejected. Negative coordinates pass
		// this check.
		if (device.getPhysicalScreenSize().width < pointToClick.x || device.getPhysicalScreenSize().height < pointToClick.y) {			
			throw new RuntimeException("Element's center isn't on screen");
		}
		// A single tap at the element centre, with the same argument shape that TapElement uses
		// for a plain click.
		device.sendTap(null, -1, pointToClick.x, pointToClick.y, 1, false, 100);
		return true;
	}
	
	@Override
	public void configure() {
		UiNode nativeElement = (UiNode) parameters.get(ActionParameter.CONSUMER);
		AbstractDevice device = (AbstractDevice) parameters.get(ActionParameter.DEVICE);
		
		try {			
			// iOS, iOS app and WP8 read the "on" property, while Android calls isChecked. Any
			// other device type leaves CHECKED unset. An exception from either call falls back to
			// the dump's "checked" attribute.
			if (!device.getDeviceType().equals(DeviceType.IOS) && !device.getDeviceType().equals(DeviceType.IOS_APP) && !device.getDeviceType().equals(DeviceType.WP8)) {
				if (device.getDeviceType().equals(DeviceType.ANDROID)) {
					parameters.put(ActionParameter.CHECKED, device.invokeOperation(nativeElement, OperationType.GET_PROPERTY, "method:isChecked").getResult());
				}
			} else {
				parameters.put(ActionParameter.CHECKED, device.invokeOperation(nativeElement, OperationType.GET_PROPERTY, "on").getResult());
			}
		} catch (Exception e) {	
			parameters.put(ActionParameter.CHECKED, nativeElement.getPropertyValue("checked"));
		}		
	}
}
