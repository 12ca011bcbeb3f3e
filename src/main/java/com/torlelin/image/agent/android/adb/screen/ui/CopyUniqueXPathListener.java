/*
 * Copies the XPath of the node selected on the device screen to the system clipboard. The XPath is
 * prefixed with PropertiesDialog.XPATH_PREFIX so it can be pasted as a locator.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.UiNode;
import com.torlelin.image.xpath.XPathService;

import imagestudio.actions.ActionTracker;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyUniqueXPathListener implements ActionListener {

	final DeviceScreenPanel panel;

	CopyUniqueXPathListener(DeviceScreenPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("Copy Unique XPath", this);
		String uid = null;
		// Without a screen view or a selected node, the clipboard is left unchanged.
		if (panel.screenView == null) {
			return;
		}
		UiNode node = panel.screenView.getSelectedNode();
		if (node == null) {
			return;
		}
		uid = PropertiesDialog.XPATH_PREFIX + XPathService.getInstance().getNodeText(node, false, true);
		// The selection is also passed as the clipboard owner, so it receives the lost-ownership
		// callback.
		StringSelection selection = new StringSelection(uid);
		Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(selection, selection);
	}
	
}
