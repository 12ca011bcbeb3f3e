/*
 * Configures a Swing file chooser that opens in the reports directory, lists only files, and uses
 * isReportZip both to filter entries and to give report archives their own icon.
 */
package com.torlelin.image.report;

import imagestudio.app.controller.ApplicationController;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import imagestudio.actions.ActionTracker;

class ReportFileChooser extends JFileChooser {
  
	private static final long serialVersionUID = -9023735285610411423L;

	ReportFileChooser() {
    super();
    setCurrentDirectory(ManualReportManager.reportsDir);
    setFileSelectionMode(FILES_ONLY);
    setFileFilter(new ReportFileFilter(this));
    setFileView(new ReportFileView(this));
  }
  

  static final ImageIcon reportFileIcon=ActionTracker.createImageIcon("/imagestudio/resources/OpenManualReport.24");
  @Override
  protected JDialog createDialog(Component parent) {
    // Ignores the given parent and places the dialog over the application frame.
    return super.createDialog(ApplicationController.getInstance().getFrame());
  }


  /**
   * True only for a name ending in .zip, in any letter case, that holds a non-directory entry
   * named exactly report.xml at the archive root; an archive that cannot be read counts as false.
   */
  final boolean isReportZip(File f){
    if (f.getName().toLowerCase().endsWith(".zip")) {
    	boolean reportFound = false;
    	try (ZipFile zip = new ZipFile(f)) {
		    Enumeration<? extends ZipEntry> entries = zip.entries();
		    while (entries.hasMoreElements()){
		        ZipEntry ze = (ZipEntry)entries.nextElement();
		        if (!ze.isDirectory() 
		        		&& ze.getName().equals("report.xml")){
		        	reportFound=true;
		        }
		    }	
		} catch (IOException e) {
			// not a readable zip archive
		}
    	return reportFound;
    }
    return false;
  }
  
  
}
