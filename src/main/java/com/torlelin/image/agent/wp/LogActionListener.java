/*
 * Records a "Log Action" event and then hands the request to a new FileExplorerOpener, which opens
 * the device log folder in the background.
 */
package com.torlelin.image.agent.wp;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LogActionListener
  implements ActionListener
{
  final WPScreenDialog dialog;

  LogActionListener(WPScreenDialog dialog)
  {
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e)
  {
    ActionTracker.externalActionPerformed("Log Action", this);
    new FileExplorerOpener(this.dialog).process();
  }
}
