/*
 * Closes the panel's injector on a SwingWorker background thread, then clears the field so the
 * panel no longer holds the closed injector.
 */
package com.torlelin.image.agent.appiphone;

import javax.swing.SwingWorker;

class InjectorCloseWorker extends SwingWorker<Void, Void> {
  final WindowCloseListener listener;

  InjectorCloseWorker(WindowCloseListener listener) {
    this.listener = listener;
  }

  @Override
  protected Void doInBackground() {
    if (listener.panel.injector != null) {
      listener.panel.injector.close();
    }
    listener.panel.injector = null;
    return null;
  }
}
