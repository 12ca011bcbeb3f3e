/*
 * Handles the export dialog's browse button. It opens a directory-only chooser at the report path,
 * or at the default report path when the report path is not a directory. The chosen directory's
 * absolute path is written into the dialog's path field.
 */
package com.torlelin.image.report;

import com.torlelin.utils.ReporterFacade;

import imagestudio.actions.ActionTracker;
import imagestudio.app.controller.ApplicationController;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

class BrowseFolderListener implements ActionListener {
    final ExportDialog dialog;

    BrowseFolderListener(ExportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    	
        String name = "Browse";
	ActionTracker.externalActionPerformed(name, this);
	JFileChooser fc = new JFileChooser();
        File defaultFile=new File(ManualReportManager.getInstance().getReportPath());
        if (defaultFile.isDirectory()) {
            defaultFile=new File(ManualReportManager.getInstance().getReportPath());
        }else{
            defaultFile=new File(ManualReportManager.getInstance().getDefaultReportPath());
        } 
            
        
        // A missing start directory is created first; if that fails, the chooser opens at its own
        // default location.
        if (defaultFile.isDirectory() || defaultFile.mkdirs()) {
            fc.setCurrentDirectory(defaultFile);
        }
        
        
        fc.setDialogTitle("Select export directory");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setAcceptAllFileFilterUsed(false);
        if (fc.showDialog(ApplicationController.getInstance().getFrame(), "Select") == JFileChooser.APPROVE_OPTION) {
            File realDirectory = fc.getSelectedFile();
            // A chosen directory that does not exist is created. If creation fails, the path field
            // keeps its old text and an error is shown.
            if (realDirectory.isDirectory() || realDirectory.mkdirs()) {
            	this.dialog.filePathText.setText(realDirectory.getAbsolutePath());
            	
            } else {
            	ReporterFacade.reportError("Unable to find or create the selected directory.", "Directory Path Error");
            }
        }
    }
}
