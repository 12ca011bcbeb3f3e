/*
 * Shows directories, so the user can still navigate, plus files that isReportZip accepts; the
 * description is the label for this filter.
 */
package com.torlelin.image.report;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class ReportFileFilter extends FileFilter {
  final ReportFileChooser chooser;
  
  ReportFileFilter(ReportFileChooser chooser) {
    super();
    this.chooser = chooser;
  }

  @Override
  public boolean accept(File f) {
    if(f.isDirectory()){
      return true;
    }
    return chooser.isReportZip(f);
  }

  @Override
  public String getDescription() {
    return "SeeTest Manual Report File";
  }
}
