/*
 * When the hierarchy window closes, clears the screen panel's view, leaves hierarchy mode,
 * repaints and reinitialises the scene. It then re-enables the dialog controls through the toggle
 * listener.
 */
package com.torlelin.image.agent.wp;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class HierarchyWindowListener extends WindowAdapter
{
  final HierarchyLoader loader;

  HierarchyWindowListener(HierarchyLoader loader)
  {
    this.loader = loader;
  }

  public void windowClosed(WindowEvent e)
  {
    this.loader.listener.dialog.screenPanel.setScreenView(null);
    this.loader.listener.dialog.screenPanel.setHierarcyMode(false);
    this.loader.listener.dialog.screenPanel.repaint();
    this.loader.listener.dialog.screenPanel.initScene();
    this.loader.listener.restoreControls();
  }
}
