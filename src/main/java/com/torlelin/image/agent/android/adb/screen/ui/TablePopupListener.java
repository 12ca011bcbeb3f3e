/*
 * Shows the property table's context menu and enables each menu item according to the selected
 * row's property on the dialog's current node.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.dump.NodeProperty;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TablePopupListener extends MouseAdapter {

    final PropertiesDialog dialog;

    TablePopupListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * The trigger is checked on both press and release because platforms differ on which of the
     * two events is the popup trigger.
     */
    public void mousePressed(MouseEvent e) {
        showPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
        showPopup(e);
    }

    private void showPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            // This uses the selected row, not the row under the mouse; with no selection, no menu
            // is shown.
            int row = dialog.table.getSelectedRow();
            if (row < 0) {
                return;
            }
            String key = String.valueOf(dialog.table.getValueAt(row, 0));
            if (null != key && dialog._node != null) {
                NodeProperty p = dialog._node.getProperty(key);

                // Add and copy need the property to exist unless automationOnly is set. In
                // onlyMode the add item's state is left untouched. Copy is further limited to
                // nodes without children.
                final boolean enabled = ProductConfig.automationOnly || p != null;
                if (!ProductConfig.onlyMode)
                    dialog.m_AddMenu.setEnabled(enabled);

                dialog.m_CopyMenu.setEnabled(enabled && !dialog._node.hasChildren());
                // Both XPath items need a property that reports isPartial.
                dialog.m_CopyXPathMenu.setEnabled(p != null && p.isPartial());
                dialog.m_addXPathToFilterMenu.setEnabled(p != null && p.isPartial());
            }
            // The menu is shown even when the dialog has no node; in that case the items keep
            // their previous enabled states.
            dialog.popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }
}
