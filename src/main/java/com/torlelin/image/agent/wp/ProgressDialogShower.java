/*
 * Shows the progress dialog when run. It extends Thread, but HierarchyToggleListener queues it on
 * the event thread instead of starting it.
 */
package com.torlelin.image.agent.wp;

import imagestudio.MainWindow;

class ProgressDialogShower extends java.lang.Thread
{
  final MainWindow progressDialog;
  final HierarchyToggleListener listener;

  ProgressDialogShower(HierarchyToggleListener listener, String name, MainWindow mainwindow)
  {
    super(name);
    this.listener = listener;
    this.progressDialog = mainwindow;
  }

  public void run()
  {
    this.progressDialog.setVisible(true);
  }
}
