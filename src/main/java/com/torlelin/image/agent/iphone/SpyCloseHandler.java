/*
 * When the properties dialog closes, clears the spy overlay from the screen panel, leaves
 * hierarchy mode, repaints, reinitializes the scene and re-enables the toolbar. This undoes what
 * ObjectSpyThread set up.
 */
package com.torlelin.image.agent.iphone;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class SpyCloseHandler extends WindowAdapter {
	final ObjectSpyThread thread;

	SpyCloseHandler(ObjectSpyThread thread) {
		this.thread = thread;
	}

	@Override
	public void windowClosed(WindowEvent ex) {
		thread.spyAction.window.screenPanel.setScreenView(null);
		thread.spyAction.window.screenPanel.setHierarcyMode(false);
		thread.spyAction.window.screenPanel.repaint();
		thread.spyAction.window.screenPanel.initScene();
		thread.spyAction.resetToolbar();
		thread.spyAction.window.screenPanel.setInObjectSpy(false);
	}
}
