package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.UiNode;
import com.torlelin.image.xpath.XPathService;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

/**
 * Menu action that copies the selected node's unique XPath, prefixed with
 * PropertiesDialog.XPATH_PREFIX, to the system clipboard.
 */
class CopyUniqueXPathSkipTextListener implements java.awt.event.ActionListener{
    final DeviceScreenPanel screenPanel;

    CopyUniqueXPathSkipTextListener(final DeviceScreenPanel screenPanel) {
        this.screenPanel = screenPanel;
    }
    
    @Override
    public void actionPerformed(final ActionEvent e) {
        imagestudio.actions.ActionTracker.externalActionPerformed("Copy Unique XPath (skip text)", (Object)this);
        Object sel=null;
        if (this.screenPanel.screenView != null) {
            sel = this.screenPanel.screenView.getSelectedNode();
            // With no screen view or no selected node, nothing is copied and the clipboard is left
            // unchanged.
            if (sel == null) {
                return;
            }
            //copy xpath here
            final String xpath = PropertiesDialog.XPATH_PREFIX + XPathService.getInstance().getNodeText((UiNode)sel, true, true);
            final StringSelection stringSelection = new StringSelection(xpath);
            final Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The selection also acts as its own clipboard owner.
            clpbrd.setContents(stringSelection, stringSelection);
        }
    }
}
