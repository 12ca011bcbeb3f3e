/*
 * Gives files that isReportZip accepts the report icon; directories and other files get the
 * default icon from FileView.
 */
package com.torlelin.image.report;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

class ReportFileView extends FileView {
  final ReportFileChooser chooser;
  
  ReportFileView(ReportFileChooser chooser) {
    super();
    this.chooser = chooser;
  }

  @Override
  public Icon getIcon(File f) {
    if (f.isDirectory()){
      return super.getIcon(f);
    }
    if (chooser.isReportZip(f)){
      return ReportFileChooser.reportFileIcon;
    }
    return super.getIcon(f);
  }
  
}
