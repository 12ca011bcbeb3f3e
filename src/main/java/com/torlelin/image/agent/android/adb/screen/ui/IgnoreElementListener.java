/*
 * Marks the node selected in the device screen view as ignored and repaints the panel so the
 * change shows. It does nothing when there is no screen view or no selected node.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.UiNode;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class IgnoreElementListener implements ActionListener {
	  
	final DeviceScreenPanel panel;

	IgnoreElementListener(DeviceScreenPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("Ignore Element", this);
		if (panel.screenView == null) {
			return;
		}
		UiNode node = panel.screenView.getSelectedNode();
		if (node == null) {
			return;
		}
		// The flag stays on the node; this handler never clears it.
		node.setIgnored(true);
		panel.repaint();
	}
	
}
