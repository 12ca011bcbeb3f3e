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
    String str = PanelHelper.createLogPath(this.dialog.device);

    if (str == null) {
      return;
    }

    MainWindow localMainWindow = PanelHelper.createProgressDialog();

    new OpenFileWorker(this, str, localMainWindow).execute();
  }
}
