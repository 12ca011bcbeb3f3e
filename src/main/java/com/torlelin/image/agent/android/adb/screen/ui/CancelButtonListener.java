/*
 * Handles the cancel button: the click is reported to ActionTracker under the name cancelButton,
 * and then the owning PropertiesDialog is closed.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelButtonListener implements ActionListener {

    final PropertiesDialog dialog;

    CancelButtonListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        // Tracking runs before closeDialog, so the action is recorded even if closing fails.
        ActionTracker.externalActionPerformed("cancelButton",
                this);
        dialog.closeDialog();
    }
}
