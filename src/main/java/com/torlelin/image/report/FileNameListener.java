/*
 * Keeps the export dialog's Export button enabled only while the file name field has text. Insert,
 * remove and attribute-change events all run the same check.
 */
package com.torlelin.image.report;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FileNameListener implements DocumentListener {
    final ExportDialog dialog;

    FileNameListener(ExportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
            updateExportButton();
    }
    @Override
    public void insertUpdate(DocumentEvent e) {
            updateExportButton();
    }
    @Override
    public void removeUpdate(DocumentEvent e) {
            updateExportButton();
    }
    public void updateExportButton(){
        // isEmpty does not trim, so a name made only of spaces still enables Export.
        if (this.dialog.fileNameText.getText().isEmpty()) {           
            this.dialog.jbExport.setEnabled(false);

        } else {
            this.dialog.jbExport.setEnabled(true);
        }
    }
}
