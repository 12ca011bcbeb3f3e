/*
 * Closing a non-quitting message dialog's window disposes it and shows the next queued message,
 * just as its close button does.
 */
package com.torlelin.License;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogWindowCloseListener extends WindowAdapter {
		final LicenseDialog owner;
		DialogWindowCloseListener(LicenseDialog dialog) {
			owner = dialog;
		}

		@Override
		public void windowClosing(WindowEvent e) {
			super.windowClosing(e);
			owner.onDialogClose();
		}
	}
