package com.torlelin.image.agent.wp;

import imagestudio.MainWindow;
import imagestudio.panels.FileExplorerPanel;

class FileExplorerOpener
{
  final WPScreenDialog dialog;

  FileExplorerOpener(WPScreenDialog s)
  {
    this.dialog = s;
  }

  public void process()
  {
    String str = FileExplorerPanel.resolvePath(this.dialog.device);

    if (str == null) {
      return;
    }

    MainWindow localMainWindow = FileExplorerPanel.createWaitWindow();

    new OpenFileWorker(this, str, localMainWindow).execute();
  }
}
