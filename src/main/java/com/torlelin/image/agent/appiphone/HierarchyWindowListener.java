package com.torlelin.image.agent.appiphone;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Undoes the hierarchy mode set by HierarchyLoadThread once the properties dialog closes.
 */
class HierarchyWindowListener extends WindowAdapter
{
  final HierarchyLoadThread h;

  HierarchyWindowListener(final HierarchyLoadThread h) {
      this.h = h;
  }

  @Override
  public void windowClosed(final WindowEvent e)
  {
      // The screen view is cleared before leaving hierarchy mode so the repaint shows the live
      // screen.
      h.gui.panel.jp.setScreenView(null);
      h.gui.panel.jp.setHierarcyMode(false);
      h.gui.panel.jp.repaint();
      h.gui.panel.jp.initScene();
      h.gui.restoreControlsState();
  }
}
