package com.torlelin.image.agent.blackberry;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogCloseListener extends WindowAdapter {
	final HierarchyDumpThread dumpThread;
	DialogCloseListener(HierarchyDumpThread dumpThread) {
		this.dumpThread=dumpThread;
	}

	public void windowClosed(WindowEvent windowevent) {
		dumpThread.toggleListener.frame.jp.setScreenView(null);
		dumpThread.toggleListener.frame.jp.setHierarcyMode(false);
		dumpThread.toggleListener.frame.jp.repaint();
		dumpThread.toggleListener.frame.jp.initScene();
		dumpThread.toggleListener.frame.jbKbHierarcy.setSelected(false);
	}

}
