/*
 * Adds the element for the selected table row to the layout test dialog and then refreshes that
 * dialog's element list. The row's value column becomes the element name, the dialog's XPath its
 * locator, and the selected tree node tells web from native.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.UiNode;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.tree.DefaultMutableTreeNode;

class AddToLayoutListener implements ActionListener {

	final PropertiesDialog dialog;

	AddToLayoutListener(PropertiesDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("Add to Layout", this);
		int idx = dialog.table.getSelectedRow();
		String name = String.valueOf(dialog.table.getValueAt(idx, 1));
		String xpath = dialog.getXpathCommandValue();

		// Expects a tree selection whose user object is a UiNode.
		DefaultMutableTreeNode n = (DefaultMutableTreeNode) dialog.tree
				.getSelectionPath().getLastPathComponent();

		dialog.layoutTestDialog.createElementFromXpath(name, xpath,
				((UiNode) n.getUserObject()).isWeb());
		dialog.layoutTestDialog.updateElements();
	}
	
}
