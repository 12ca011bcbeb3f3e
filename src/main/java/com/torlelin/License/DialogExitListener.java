/*
 * When a quitting message dialog's window is closed, runs the application close action in
 * unattended mode, passing the dialog as event source and the window event's id.
 */
package com.torlelin.License;

import imagestudio.actions.CloseAction;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogExitListener extends WindowAdapter {
		final LicenseDialog owner;

		DialogExitListener(LicenseDialog owner) {
			this.owner = owner;
		}

		@Override
		public void windowClosing(WindowEvent e) {
			super.windowClosing(e);
			CloseAction.getInstance().setUnatendent(true);
			CloseAction.getInstance().act(new ActionEvent(owner, e.getID(), null));
		}
	}
