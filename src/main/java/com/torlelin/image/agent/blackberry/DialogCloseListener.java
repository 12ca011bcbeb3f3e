package com.torlelin.image.agent.blackberry;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogCloseListener extends WindowAdapter {
	final HierarchyDumpThread dumpThread;
	DialogCloseListener(HierarchyDumpThread dumpThread) {
		this.dumpThread=dumpThread;
	}

	public void windowClosed(WindowEvent windowevent) {
		dumpThread.toggleListener.frame.screenPanel.setScreenView(null);
		dumpThread.toggleListener.frame.screenPanel.setHierarcyMode(false);
		dumpThread.toggleListener.frame.screenPanel.repaint();
		dumpThread.toggleListener.frame.screenPanel.initScene();
		dumpThread.toggleListener.frame.jbKbHierarcy.setSelected(false);
	}

}
