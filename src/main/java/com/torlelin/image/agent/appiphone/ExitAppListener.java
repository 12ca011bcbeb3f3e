/*
 * Toolbar action that asks the panel's device to close the application, passing null as its
 * argument.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExitAppListener implements ActionListener {
  final IPhoneScreenPanel panel;

  ExitAppListener(IPhoneScreenPanel panel) {
    this.panel = panel;
  }

  @Override
  public void actionPerformed(ActionEvent actionevent) {
    panel.device.applicationClose(null);
  }
}
