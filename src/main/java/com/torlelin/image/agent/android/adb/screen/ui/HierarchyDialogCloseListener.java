/*
 * When the properties dialog closes, takes the screen panel out of hierarchy mode: it clears the
 * overlay, repaints and resets the scene. It then re-enables the controls that
 * HierarchyToggleListener disabled.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class HierarchyDialogCloseListener extends WindowAdapter {
	final HierarchyLoader loader;
	HierarchyDialogCloseListener(HierarchyLoader loader){
		this.loader = loader;
	}
	@Override
	public void windowClosed(WindowEvent arg0) {
		if (loader.toggleListener.screen.screenPanel != null) {
			loader.toggleListener.screen.screenPanel.setScreenView(null);
			loader.toggleListener.screen.screenPanel.setHierarcyMode(false);
			loader.toggleListener.screen.screenPanel.repaint();
            loader.toggleListener.screen.screenPanel.initScene();
		}
		loader.toggleListener.restoreControls();
	}
}
