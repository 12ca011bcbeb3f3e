/*
 * When the screen window closes, closes the injector and disposes the properties dialog if either
 * exists.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Screen Window Close Listener
 *
 */
class ScreenWindowCloseListener extends WindowAdapter {
	final AbstractDeviceScreen screen;
	ScreenWindowCloseListener(AbstractDeviceScreen screen){
		this.screen = screen;
	}
	@Override
	public void windowClosed(WindowEvent arg0) {
		if (screen.injector != null) {
			screen.injector.close();
		}
		if (screen.dialog != null) {
			screen.dialog.dispose();
		}
	}
}
