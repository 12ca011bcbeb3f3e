/*
 * Carries one paste to the device on a worker thread. The typeText flag, taken from the project's
 * fast-paste setting, selects which device call receives the text.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

class PasteRunnable implements Runnable {

	final boolean typeText;
	final String text;
	final KeyboardShortcutDispatcher owner;

	PasteRunnable(KeyboardShortcutDispatcher owner, boolean typeText,
			String text) {
		this.owner = owner;
		this.typeText = typeText;
		this.text = text;
	}

	@Override
	public void run() {
		// When true the text goes to setLogName; when false it goes to performAction with fixed
		// extra arguments.
		if (typeText) {
			owner.panel.device.setLogName(text);
		} else {
			owner.panel.device.performAction(text, null, -2, false, 0, 0);
		}
	}
	
}
