package com.torlelin.image.agent.blackberry;

import java.awt.KeyEventDispatcher;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

class KeyDispatcher implements KeyEventDispatcher {
	final BlackBerryFrame frame;
	KeyDispatcher(BlackBerryFrame frame) {
		this.frame=frame;
	}
	public boolean dispatchKeyEvent(KeyEvent e) {
		if (!frame.isActive())
			return false;
		if (frame.device == null)
			return false;
		int metaFlags = frame.device.getConnection().getModifierFlags((InputEvent) e);
		if (e.getID() == KeyEvent.KEY_PRESSED) {
			int keyCode = e.getKeyCode();
			char keyChar = e.getKeyChar();
			int keys = frame.device.getConnection().mapDigitToKey(keyCode, keyChar);

			if (keys == KeyEvent.VK_ALT) {
				keys = 16842752;
			}
			if (frame.device.getConnection().isArrowKey(keys)) {
				frame.device.getConnection().pressArrowKey(keys, metaFlags);
			} else {
				if (keys == KeyEvent.VK_F9) {
					frame.device.getConnection().sendClick();
				} else {
					frame.device.getConnection().sendKey("keydown", keys, metaFlags);
				}
			}
		}

		if (e.getID() == KeyEvent.KEY_RELEASED) {
			int keyCode = e.getKeyCode();
			char keyChar = e.getKeyChar();
			int keys = frame.device.getConnection().mapDigitToKey(keyCode, keyChar);

			if (keys == KeyEvent.VK_ALT) {
				keys = 16842752;
			}

			if (frame.screenListener != null && e.getKeyCode() != KeyEvent.VK_SHIFT) {
				frame.screenListener.recordKey(e.getKeyCode(), new String(new char[] {e.getKeyChar()}));
			}

			if (!frame.device.getConnection().isArrowKey(keys)) {
				frame.device.getConnection().sendKey("keyup", keys, metaFlags);
			}
		}
		return false;
	}
}
