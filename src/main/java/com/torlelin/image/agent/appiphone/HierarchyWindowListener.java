/*
 * Resets the screen panel when the properties dialog closes: it clears the overlay, leaves
 * hierarchy mode, repaints, reinitializes the scene and restores the object spy controls.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class HierarchyWindowListener extends WindowAdapter
{
  final HierarchyLoadThread loadThread;

  HierarchyWindowListener(final HierarchyLoadThread loadThread) {
      this.loadThread = loadThread;
  }

  @Override
  public void windowClosed(final WindowEvent e)
  {
      loadThread.gui.panel.screenPanel.setScreenView(null);
      loadThread.gui.panel.screenPanel.setHierarcyMode(false);
      loadThread.gui.panel.screenPanel.repaint();
      loadThread.gui.panel.screenPanel.initScene();
      loadThread.gui.restoreControlsState();
  }
}
