/*
 * Mirrors the panel's keyboard focus into its hasFocus flag, which gates paste handling in
 * KeyboardShortcutDispatcher.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class FocusStateListener implements FocusListener {

	final DeviceScreenPanel panel;

	FocusStateListener(DeviceScreenPanel panel) {
		this.panel = panel;
	}

	@Override
	public void focusLost(FocusEvent e) {
		panel.hasFocus = false;
	}

	@Override
	public void focusGained(FocusEvent e) {
		// Gaining focus clears Alt mode and any selection box and repaints, so no stale highlight
		// remains.
		panel.hasFocus = true;
		panel.isAlt = false;
		panel.selectionBox.reset();
		panel.repaint();
	}
	
}
