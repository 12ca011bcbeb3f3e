/*
 * Atomic key action that replays a recorded AWT KeyEvent on a device. The constructor classifies
 * the event: typed characters become KeyType, and pressed keys become ActionKey, which also starts
 * a gesture. Execution routes Windows Phone devices through WPKeyPressProcessor and all others
 * through internalExecute(Device), which picks a device or reporter call by key code.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.IosDevice;
import com.torlelin.image.agent.wp.WPKeyPressProcessor;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public class KeyAction extends AtomicAction {

	private static final long serialVersionUID = 7796219235500679183L;
	private char keyChar;
	public KeyAction(Device device, InputEvent event) {
		super(device, event);
		if (event==null){
			type=ActionType.KeyType;
			return;
		}
		keyChar = ((KeyEvent) event).getKeyChar();
		if (event.getID() == KeyEvent.KEY_TYPED) {
			type = ActionType.KeyType;
		} else if (event.getID() == KeyEvent.KEY_PRESSED) {
			type = ActionType.ActionKey;
			firstInGesture = true;
		}
	}


	public char getChar() {
		return keyChar;
	}

	@Override
	public boolean internalExecute(Device device) {

		if (type == ActionType.KeyType && event!=null) {
			try {
				device.sendKey((KeyEvent)event);
			} catch (Exception exp) {
				return false;
			}
		} else if (type == ActionType.ActionKey) { 
			try {
				// Enter goes straight to the device, Escape only closes the keyboard on iOS
				// devices, and Shift on its own fails. Every other key, including Escape on other
				// devices, goes through the reporter.
				if(((KeyEvent) event).getKeyCode() == KeyEvent.VK_ENTER) {
					device.sendKey((KeyEvent)event);
				} else if (((KeyEvent) event).getKeyCode() == KeyEvent.VK_ESCAPE && device instanceof IosDevice) { 
					device.closeKeyboard();
				} else if(((KeyEvent) event).getKeyCode() != KeyEvent.VK_SHIFT) {
					device.getReporter().sendKey((KeyEvent)event);
				} else {
					return false;
				}
			} catch (Exception exp) {
				return false;

			}
		}
		return true;
	}

	@Override
	public boolean internalExecute() {
		boolean flag = false;
		
		// The Windows Phone path reports true whatever the processor does.
		if(getDeviceForExecution().getDeviceType() == DeviceType.WP8) {
			processKeyEventWindowsPhone();
			flag = true;
		} else {
			flag = internalExecute(getDeviceForExecution());
		}
		return flag;
	}
	
	private void processKeyEventWindowsPhone() {
		KeyEvent keyEvent = (KeyEvent)getEvent();
		WPKeyPressProcessor processor = new WPKeyPressProcessor(getDeviceForExecution(), keyEvent);
		processor.process();
	}
}
