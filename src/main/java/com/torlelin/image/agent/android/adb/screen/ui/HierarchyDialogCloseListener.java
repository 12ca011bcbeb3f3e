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
		if (loader.toggleListener.screen.jp != null) {
			loader.toggleListener.screen.jp.setScreenView(null);
			loader.toggleListener.screen.jp.setHierarcyMode(false);
			loader.toggleListener.screen.jp.repaint();
            loader.toggleListener.screen.jp.initScene();
		}
		loader.toggleListener.restoreControls();
	}
}
