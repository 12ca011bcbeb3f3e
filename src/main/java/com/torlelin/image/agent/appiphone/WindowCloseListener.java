/*
 * On window close, starts the injector close off the event thread and disposes the panel's dialog
 * when one exists.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {
  final IPhoneScreenPanel panel;

  WindowCloseListener(IPhoneScreenPanel panel) {
    this.panel = panel;
  }

  @Override
  public void windowClosed(WindowEvent windowevent) {
    new InjectorCloseWorker(this).execute();
    if (panel.dialog != null) {
      panel.dialog.dispose();
    }
  }
}
