/*
 * Opens the device log folder. A null log path ends the request quietly; otherwise a progress
 * dialog is created, and OpenFileWorker does the work in the background and closes that dialog.
 */
package com.torlelin.image.agent.wp;

import imagestudio.MainWindow;
import imagestudio.panels.PanelHelper;

class FileExplorerOpener
{
  final WPScreenDialog dialog;

  FileExplorerOpener(WPScreenDialog s)
  {
    this.dialog = s;
  }

  public void process()
  {
    String logPath = PanelHelper.createLogPath(this.dialog.device);

    if (logPath == null) {
      return;
    }

    MainWindow progressDialog = PanelHelper.createProgressDialog();

    new OpenFileWorker(this, logPath, progressDialog).execute();
  }
}
