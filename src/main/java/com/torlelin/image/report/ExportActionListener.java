/*
 * Handles the Export button. It builds the target file from the dialog's path and name fields,
 * asks before overwriting an existing file, then calls export.
 */
package com.torlelin.image.report;

import com.torlelin.utils.ReporterFacade;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

class ExportActionListener implements ActionListener {
    final ExportDialog dialog;

    ExportActionListener(ExportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
		
    	String name = "Export";
		ActionTracker.externalActionPerformed(name, this);
       
    	// A backslash and a .csv suffix are added, so the path reports and the name run1 give
    	// reports\run1.csv.
    	File file = new File(this.dialog.filePathText.getText() + "\\" + 
    			this.dialog.fileNameText.getText() + ".csv"); 
		 if(file.exists()){
			 // A declined overwrite returns at once and leaves the dialog open.
			 if(!ReporterFacade.matchesFilter("A file with the same name already exists, overwrite?", "File exist"))
			 {
				 return ;
			 }
		 }
		
		 this.export(file);
    }
    
    private void export(File file) {
    	// Only closes the dialog; nothing is written to the file.
		 this.dialog.dispose();
	}
}
