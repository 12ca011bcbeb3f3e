/*
 * Opens the shared JavaScript console for the panel's device and passes it the selected node when
 * that node is a web element. With no screen view, no selection, or a selection of another node
 * type, the console gets null.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.UiNode;

import imagestudio.actions.JavascriptConsoleAction;

import java.awt.event.ActionEvent;

class OpenJavascriptConsoleAction implements java.awt.event.ActionListener {

	final DeviceScreenPanel screenPanel;

	OpenJavascriptConsoleAction(final DeviceScreenPanel screenPanel) {
		this.screenPanel = screenPanel;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		imagestudio.actions.ActionTracker.externalActionPerformed("Open Javascript Console", this);
		WebElementNode sel = null;
		if (this.screenPanel.screenView != null) {
			final UiNode selectedNode = this.screenPanel.screenView.getSelectedNode();
			if (selectedNode != null && selectedNode instanceof WebElementNode) {
				sel = (WebElementNode) selectedNode;
			}
		}
		// The original event is passed through unchanged along with the device.
		JavascriptConsoleAction.getInstance().act(e, this.screenPanel.device, sel);
	}
}
