/*
 * Global key hook for the device screen panel. Ctrl+V, or V with the platform menu shortcut,
 * pastes clipboard text to the device on a new thread via PasteRunnable while the panel has focus.
 * Other key presses and releases update the panel's Alt-selection state.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.config.ProductConfig;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.logging.Log4jConfig;

import java.awt.KeyEventDispatcher;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;

class KeyboardShortcutDispatcher implements KeyEventDispatcher {

	DeviceScreenPanel panel;

	public KeyboardShortcutDispatcher(DeviceScreenPanel panel) {
		this.panel = panel;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The setting is read on each key event, so a project change takes effect at once.
		boolean fastPaste = ProjectModel.getInstance().getProject()
				.getBooleanProperty(ProjectProperty.FAST_PASTE);
		if (event.getID() == KeyEvent.KEY_RELEASED) {
			handleKeyEvent(event, false);
		} else if (event.getID() == KeyEvent.KEY_PRESSED) {
			// The menu shortcut mask covers Command on macOS as well as Ctrl.
			if (panel.hasFocus
					&& event.getKeyCode() == KeyEvent.VK_V
					&& // Paste
					(event.isControlDown()
							|| (event.getModifiers() & Toolkit
									.getDefaultToolkit()
									.getMenuShortcutKeyMask()) != 0)) {
				try {
					// Clipboard contents that are not text throw here and are only logged.
					String data = (String) Toolkit.getDefaultToolkit()
							.getSystemClipboard()
							.getData(DataFlavor.stringFlavor);
					// The paste runs off the event thread so the device call does not block the
					// UI.
					new Thread(new PasteRunnable(this, fastPaste, data)).start();
				} catch (Exception e) {
					Log4jConfig.getLogger(this).warn(
							"Could not paste from clipboard", e);
				}
			} else {
				handleKeyEvent(event, true);
			}
		}
		// Returning false lets every event continue to its normal target.
		return false;
	}

	void handleKeyEvent(KeyEvent event, boolean isPressed) {
		if (ProductConfig.manualMode) {
			return;
		}

		// isAlt is cleared before the popup check, so Alt mode stays off while a popup is open.
		boolean old = panel.isAlt;
		panel.isAlt = false;
		if (panel.popupIsOpen) {
			return;
		}
		panel.isAlt = event.isAltDown() && isPressed;
		// Only a change from true to false resets the selection box, as when Alt is released after
		// a press.
		if (old && !panel.isAlt) {
			panel.selectionBox.reset();
			panel.repaint();
		}
	}

}
