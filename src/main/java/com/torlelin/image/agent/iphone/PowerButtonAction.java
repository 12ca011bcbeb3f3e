/*
 * Power button listener that records the action and, only when the window has a device connection,
 * runs a PowerWorker off the event thread.
 */
package com.torlelin.image.agent.iphone;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PowerButtonAction implements ActionListener {
	final IPhoneScreenWindow	window;

	PowerButtonAction(IPhoneScreenWindow window) {
		this.window = window;
	}

	@Override
	public void actionPerformed(ActionEvent ex) {
		ActionTracker.externalActionPerformed("Power", this);
		if (window.injector != null) {
			PowerWorker w = new PowerWorker(this);
			w.execute();
		}
	}

}
