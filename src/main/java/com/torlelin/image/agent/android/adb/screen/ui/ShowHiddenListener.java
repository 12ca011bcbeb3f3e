/*
 * Reacts to the show-hidden checkbox and then repaints the screen panel. It first reloads the
 * XPath filter through loadXpath. When the box is checked, it then calls
 * propagateMarkedHidden(root, false); when the box is unchecked, it calls applyHidden(root, true).
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.dom.wrapper.DefaultDumpNode;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowHiddenListener implements ActionListener {

    final PropertiesDialog dialog;

    ShowHiddenListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        ActionTracker.externalActionPerformed("Show Hidden", this);
        final boolean reveal = dialog.showHiddenCheckbox.isSelected();

        // The filter is reloaded first, so the hidden handling below works on the tree as the
        // reloaded filter left it.
        dialog.loadXpath();
        if (reveal) {
            DefaultDumpNode.propagateMarkedHidden(dialog.dump.getRoot(), false);
        } else {
            DefaultDumpNode.applyHidden(dialog.dump.getRoot(), true);
        }

        dialog.repaintPanelScreen();

    }
}
