package com.torlelin.image.agent.blackberry;

import com.torlelin.dumpsupport.UnusedCodeLocation;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.xpath.DumpTreeOverlay;

import imagestudio.ProgressDialog;

import java.awt.Point;

class HierarchyDumpThread extends Thread {
	final HierarchyToggleListener toggleListener;
	final ProgressDialog dialog;

	HierarchyDumpThread(HierarchyToggleListener toggleListener, ProgressDialog dialog) {
		this.toggleListener=toggleListener;
		this.dialog = dialog;
	}
	public void run() {
		DumpTreeOverlay newDump = null;
		try {
			UiNode dumpRoot = toggleListener.frame.device.dumpHierarchy(UnusedCodeLocation.getInstance(), new String[] {});
			newDump = new DumpTreeOverlay(dumpRoot);
			// Now check for overlaying web dump
			WebDumpThread webDumpThread = new WebDumpThread(this, newDump);
			webDumpThread.start();
		} catch (RuntimeException e) {
			toggleListener.frame.jbKbHierarcy.setSelected(false);
			throw e;
		} finally {
			dialog.dispose();
		}

		if (dialog.isCancled()) {
			toggleListener.frame.jbKbHierarcy.setSelected(false);
			toggleListener.frame.screenPanel.initScene();
			return;
		}

		toggleListener.frame.screenPanel.setScreenView(newDump);
		toggleListener.frame.screenPanel.setHierarcyMode(true);
		toggleListener.frame.screenPanel.repaint();
		toggleListener.frame.dialog=new PropertiesDialog(toggleListener.frame, newDump, toggleListener.frame.device, toggleListener.frame.screenPanel);
		Point loc = toggleListener.frame.getLocation();
		int x = loc.x - toggleListener.frame.dialog.getPreferredSize().width;
		if (x < 0) {
			x = loc.x + toggleListener.frame.getWidth();
		}
		int y = loc.y;
		toggleListener.frame.dialog.setLocation(x, y);
		newDump.putListener("dailog", toggleListener.frame.dialog);
		newDump.putListener("panel", toggleListener.frame.screenPanel);
		toggleListener.frame.dialog.setVisible(true);

		toggleListener.frame.dialog.addWindowListener(new DialogCloseListener(this));

	}

}
