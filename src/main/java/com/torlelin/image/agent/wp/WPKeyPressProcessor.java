package com.torlelin.image.agent.wp;

import com.torlelin.device.Device;
import com.torlelin.imagestudio.model.TaskTimer;

import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

/**
 * Sends a typed character to the device as a one-character string and logs how long the send took.
 */
public class WPKeyPressProcessor {
	static Logger log = Logger.getLogger(WPKeyPressProcessor.class);
	private Device _device = null;
	private KeyEvent keyEvent = null;
	
	/**
	 * A constructor with device object and KeyEvent instance.
	 *
	 * @param device given device object
	 * @param keyEvent the key event to send
	 */
	public WPKeyPressProcessor(Device device, KeyEvent keyEvent) {
		_device = device;
		this.keyEvent = keyEvent;
	}
	
	/**
	 * Process single character when a key is pressed.
	 */
	public void process() {
		Object res = null;
		// Enter is accepted on any event type because it may not arrive as KEY_TYPED.
		if (keyEvent.getID() == KeyEvent.KEY_TYPED || keyEvent.getKeyChar()==KeyEvent.VK_ENTER) {
			WPDevice device = (WPDevice) this._device;
			String input = "" + keyEvent.getKeyChar();
			log.debug("Key Press: '" + keyEvent.getKeyChar() + "', " + (int)keyEvent.getKeyChar());
			TaskTimer timer = new TaskTimer(log);
			timer.start();
			WPDeviceManager.getInstance().typeKeys(this._device, input);
			timer.logElapsedTo("Append value to input field", log);

		}
	}
}
