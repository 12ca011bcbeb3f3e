/*
 * Runs when the screen window is disposed. It closes the device connection if one is set, then
 * clears injector so later PowerButtonAction clicks do nothing, and disposes any open properties
 * dialog.
 */
package com.torlelin.image.agent.iphone;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseHandler extends WindowAdapter {
	final IPhoneScreenWindow window;

	WindowCloseHandler(IPhoneScreenWindow window) {
		this.window = window;
	}

	@Override
	public void windowClosed(WindowEvent ex) {
		IPhoneScreenWindow._log.debug("Close iPhone screen");
		if (window.injector != null) {
			window.injector.close();
		}
		window.injector = null;
		if(window.dialog != null){
			window.dialog.dispose();
		}
	}
}
