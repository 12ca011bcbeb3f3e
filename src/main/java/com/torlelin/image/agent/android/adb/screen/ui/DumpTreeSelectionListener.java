/*
 * Copies the user's selection in the element tree into the dialog's dump, so the UiNode held by
 * the last selected tree node becomes the dump's selected node.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.UiNode;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

class DumpTreeSelectionListener implements TreeSelectionListener {

    final PropertiesDialog dialog;

    DumpTreeSelectionListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    public void valueChanged(TreeSelectionEvent e) {

        // While this flag is true nothing is forwarded, so tree selections made then leave the
        // dump's selected node unchanged.
        if (dialog.disableSelectionListener) {
            return;
        }

        Object selected = dialog.tree.getLastSelectedPathComponent();
        if (selected != null && selected instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) selected;
            // Tree nodes whose user object is not a UiNode are ignored, and the dump keeps its
            // previous selection.
            if (treeNode.getUserObject() instanceof UiNode) {
                UiNode dumpNode2 = (UiNode) treeNode.getUserObject();
                dialog.dump.setSelectedNode(dumpNode2);
            }
        }

    }
}
