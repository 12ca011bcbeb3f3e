/*
 * Handles the demo window's close request by disposing the dialog and then ending the whole JVM
 * with status 0.
 */
package com.torlelin.image.agent.wp;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DemoWindowListener extends WindowAdapter
{
  final WPScreenDialog dialog;
  final DemoLauncher launcher;

  DemoWindowListener(DemoLauncher demolauncher, WPScreenDialog s)
  {
    this.launcher = demolauncher;
    this.dialog = s;
  }

  public void windowClosing(WindowEvent e)
  {
    this.dialog.dispose();
    System.exit(0);
  }
}
