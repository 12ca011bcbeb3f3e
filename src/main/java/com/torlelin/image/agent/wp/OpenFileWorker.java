/*
 * A background worker that opens the log path in a file explorer if the device, which must be a
 * WpUiHandler, reports that it can open it. Any exception is reported rather than thrown.
 */
package com.torlelin.image.agent.wp;

import imagestudio.MainWindow;
import imagestudio.panels.PanelHelper;

import javax.swing.SwingWorker;

class OpenFileWorker extends SwingWorker<Void, Void>
{
  final String path;
  final MainWindow progressDialog;
  final FileExplorerOpener opener;

  OpenFileWorker(FileExplorerOpener fileexploreropener, String logPath, MainWindow mainwindow)
  {
    this.opener = fileexploreropener;
    this.path = logPath;
    this.progressDialog = mainwindow;
  }

  public Void doInBackground()
  {
    try
    {
      if (((WpUiHandler)this.opener.dialog.getDevice()).canOpen(this.path))
        PanelHelper.openFileExplorer(this.path);
    }
    catch (Exception e)
    {
      PanelHelper.reportError(e);
    }

    return null;
  }

  /**
   * Runs on the event thread after the background step ends, even when that step failed, so the
   * progress dialog is always closed.
   */
  public void done()
  {
    this.progressDialog.dispose();
  }
}
