/*
 * Keeps the panel's popupIsOpen flag true only while a popup menu is shown.
 * KeyboardShortcutDispatcher reads the flag to hold Alt mode off.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupVisibilityListener implements PopupMenuListener {

	final DeviceScreenPanel panel;

	PopupVisibilityListener(DeviceScreenPanel panel) {
		this.panel = panel;
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		panel.popupIsOpen = true;
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		panel.popupIsOpen = false;
	}

	/**
	 * Cancel is handled too, so the flag cannot stay set when the menu closes without a choice.
	 */
	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
		panel.popupIsOpen = false;
	}
	
}
