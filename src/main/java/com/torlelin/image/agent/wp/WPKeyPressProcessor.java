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
	private KeyEvent _e = null;
	
	/**
	 * A constructor with device object and KeyEvent instance.
	 *
	 * @param device given device object
	 * @param e      keyEvent
	 */
	public WPKeyPressProcessor(Device device, KeyEvent e) {
		_device = device;
		_e = e;
	}
	
	/**
	 * Process single character when a key is pressed.
	 */
	public void process() {
		Object res = null;
		// Enter is accepted on any event type because it may not arrive as KEY_TYPED.
		if (_e.getID() == KeyEvent.KEY_TYPED || _e.getKeyChar()==KeyEvent.VK_ENTER) {
			WPDevice device = (WPDevice) this._device;
			String input = "" + _e.getKeyChar();
			log.debug("Key Press: '" + _e.getKeyChar() + "', " + (int)_e.getKeyChar());
			TaskTimer timer = new TaskTimer(log);
			timer.start();
			WPDeviceManager.getInstance().typeKeys(this._device, input);
			timer.logElapsedTo("Append value to input field", log);

		}
	}
}
