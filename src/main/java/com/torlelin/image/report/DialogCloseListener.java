/*
 * Sends the export dialog's window-close request to closeDialog, which hides and disposes it.
 */
package com.torlelin.image.report;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogCloseListener extends WindowAdapter {
    final ExportDialog dialog;

    DialogCloseListener(ExportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void windowClosing(WindowEvent evt) {
        this.dialog.closeDialog(evt);
    }
}
