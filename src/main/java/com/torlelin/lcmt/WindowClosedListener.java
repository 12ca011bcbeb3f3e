/*
 * Releases threads waiting on the owning ConnectDialogTask's lock when the watched window closes,
 * after setting its connected flag.
 */
package com.torlelin.lcmt;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowClosedListener extends WindowAdapter {
	final ConnectDialogTask owner;

	WindowClosedListener(ConnectDialogTask owner) {
		this.owner = owner;
	}

	@Override
	public void windowClosed(WindowEvent e) {
		synchronized (owner.lock) {
			owner.connected.set(true);
			owner.lock.notifyAll();
		}
	}
}
