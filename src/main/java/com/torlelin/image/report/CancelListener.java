/*
 * Handles the Cancel button: records the action with the tracker, then disposes the export dialog
 * without exporting.
 */
package com.torlelin.image.report;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelListener implements ActionListener {
    final ExportDialog dialog;

    CancelListener(ExportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
		String name = "Cancel";
		ActionTracker.externalActionPerformed(name, this);
       this.dialog.dispose();
    }
}
