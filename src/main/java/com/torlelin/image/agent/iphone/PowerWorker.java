/*
 * Presses the device's lock button in the background, down then up, through the window's
 * connection. When done, it reports a {POWER} action to the screen listener if one is set.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.imagestudio.ErrorReporter;

import java.io.IOException;

import javax.swing.SwingWorker;

class PowerWorker extends SwingWorker<Object, Object> {
	final PowerButtonAction	action;

	PowerWorker(PowerButtonAction action) {
		super();
		this.action = action;
	}

	@Override
	protected Object doInBackground() {
		try {
			// never runs; lets the handler below catch IOExceptions that are rethrown unchecked
			if (false) {
				throw (IOException) null;
			}
			action.window.injector.pressLockDown();
			action.window.injector.pressLockUp();
		} catch (IOException e1) {
			// done runs whether or not the press succeeded, so the action is reported either way.
			ErrorReporter.getInstance().logException(e1);
		}
		return null;
	}

	@Override
	protected void done() {
		if (action.window.screenListener != null) {
			action.window.screenListener.performAction(-1, "{POWER}");
		}
	}
}
