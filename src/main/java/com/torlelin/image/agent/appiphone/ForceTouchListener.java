/*
 * On each click, copies the force-touch toggle's selected state into device.setBusy while holding
 * this listener's lock.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ForceTouchListener implements ActionListener {
  final IPhoneScreenPanel panel;

  ForceTouchListener(IPhoneScreenPanel panel) {
    this.panel = panel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    synchronized(this) {
      panel.device.setBusy(panel.jbkbForceTouch.isSelected());
    }
  }
}
