/*
 * Sends the "{CloseKeyboard}" command when the keyboard button is clicked, but only while that
 * button is enabled, so clicks do nothing during hierarchy view.
 */
package com.torlelin.image.agent.wp;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class KeyboardClickListener extends MouseAdapter
{
  final WPScreenDialog dialog;

  KeyboardClickListener(WPScreenDialog dialog)
  {
    this.dialog = dialog;
  }

  public void mouseClicked(MouseEvent e)
  {
    if (this.dialog.jbKbKeyboard.isEnabled())
      this.dialog.device.executeCommand("{CloseKeyboard}", null, -1, false, -1, -1);
  }
}
