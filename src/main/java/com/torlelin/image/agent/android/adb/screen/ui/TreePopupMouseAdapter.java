/*
 * Right-click menu for the UI tree of the properties dialog. The tree row under the cursor is
 * selected first, then a menu is built for its UiNode with Ignore, XPath copy, API Call and Add to
 * Layout entries. The two extract entries appear only outside automationOnly and onlyMode. Each
 * item's enabled state is worked out when the menu opens.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.wp.WPDevice;
import com.torlelin.utils.MessageBundle;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class TreePopupMouseAdapter extends MouseAdapter {

	final PropertiesDialog dialog;

	TreePopupMouseAdapter(PropertiesDialog dialog) {
		this.dialog = dialog;
	}

	private void showPopupMenu(MouseEvent e) {
		int menuX = e.getX();
		int menuY = e.getY();
		JTree tree = (JTree) e.getSource();
		TreePath path = tree.getPathForLocation(menuX, menuY);
		// A click on empty tree space shows no menu and leaves the selection unchanged.
		if (path == null) {
			return;
		}

		// Moves the tree selection to the clicked row before the menu opens.
		tree.setSelectionPath(path);
		DefaultMutableTreeNode n = (DefaultMutableTreeNode) path
				.getLastPathComponent();
		UiNode node = (UiNode) n.getUserObject();
		// A tree node without a UiNode user object gets no menu.
		if (node != null) {
			JPopupMenu pm = new JPopupMenu();
			JMenuItem ignore = new JMenuItem("Ignore");
			pm.add(ignore);
			ignore.addActionListener(new IgnoreElementAction(this, node));
			JMenuItem menuItem2 = new JMenuItem(
					MessageBundle.getString("propertiesDialog.extractObject"));
			menuItem2.addActionListener(new ExtractObjectAction(this));
			JMenuItem menuItem3 = new JMenuItem(
					MessageBundle
							.getString("propertiesDialog.extractMultipleObjects"));
			menuItem3.addActionListener(new ExtractMultipleAction(this));
			// Both extract items are built either way but added only outside automationOnly and
			// onlyMode.
			if (!ProductConfig.automationOnly && !ProductConfig.onlyMode) {
				pm.add(menuItem2);
				pm.add(menuItem3);
			}
			JMenuItem menuItem4 = new JMenuItem("Copy Unique XPath");
			menuItem4
					.addActionListener(new CopyUniqueXPathAction(this, node));
			pm.add(menuItem4);

			JMenuItem menuItem5 = new JMenuItem("Copy Unique XPath (skip text)");
			menuItem5.addActionListener(new CopyUniqueXPathSkipTextAction(
					this, node));
			pm.add(menuItem5);

			JMenuItem apiCall = new JMenuItem("API Call");
			apiCall.addActionListener(new ApiCallAction(this, node));
			// Stays false when there is no device, so API Call is then disabled.
			boolean enableApiCall = false;
			if (dialog.device != null) {
				// The non-short-circuit '|' evaluates every check. API Call is enabled for leaf
				// nodes on iOS and Android, and for any node on a WPDevice.
				enableApiCall = ((dialog.device instanceof AbstractIosDevice
						&& !node.hasChildren())
						| dialog.device instanceof WPDevice
						| (dialog.device instanceof AbstractAndroidDevice
						&& !node.hasChildren()));
				// Web nodes never get API Call, whatever the device.
				enableApiCall &= !node.isWeb();
			}
			apiCall.setEnabled(enableApiCall);
			pm.add(apiCall);
			final JMenuItem menuItem = new JMenuItem("Add to Layout");
			menuItem.addActionListener(new AddElementToLayoutListener(this, node));
			// Add to Layout follows the state of the dialog's layout menu at the time the popup
			// opens.
			menuItem.setEnabled(dialog.layoutMenu.isEnabled());
			pm.add(menuItem);

			dialog.repaint();

			pm.show(tree, menuX, menuY);
		}
	}

	@Override
	public void mousePressed(MouseEvent mouseEvent) {
		// Both press and release are checked because platforms raise the popup trigger on
		// different events.
		if (mouseEvent.isPopupTrigger()) {
			showPopupMenu(mouseEvent);
		}
	}

	@Override
	public void mouseReleased(MouseEvent mouseEvent) {
		if (mouseEvent.isPopupTrigger()) {
			showPopupMenu(mouseEvent);
		}
	}

}
