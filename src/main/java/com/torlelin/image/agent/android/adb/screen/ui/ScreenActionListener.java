/*
 * Forwards a button action to the screen listener's performAction with the stored index.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Screen Action Listener
 *
 */
public class ScreenActionListener implements ActionListener {

	final AbstractDeviceScreen screen;
	String key;
	int index;
	String label = null;

	public ScreenActionListener(AbstractDeviceScreen screen, String key, int index, String label) {
		this.screen = screen;
		this.key = key;
		this.index = index;
		this.label = label;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// With no injector, or no screen listener, the action is ignored.
		if (screen.injector == null) {
			return;
		}
		if (screen.screenListener != null) {
			screen.screenListener.performAction(index, null);
		}
	}
}
