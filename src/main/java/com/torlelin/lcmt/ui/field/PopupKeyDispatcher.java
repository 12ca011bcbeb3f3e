/*
 * A global key dispatcher that is active while a completion popup is shown. Up and Down go to the
 * popup and are consumed. Enter goes to the popup and then the field, and the popup is hidden.
 * Every other key is forwarded to the field, so typing continues there.
 */
package com.torlelin.lcmt.ui.field;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

class PopupKeyDispatcher implements KeyEventDispatcher {

  final PopupListener listener;

  PopupKeyDispatcher(final PopupListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean dispatchKeyEvent(final KeyEvent e) {
    switch (e.getKeyCode()) {
      case KeyEvent.VK_UP:
      case KeyEvent.VK_DOWN:
        KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(listener.menu, e);
        return true;
      case KeyEvent.VK_ENTER:
        KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(listener.menu, e);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(listener.owner.owner.textField, e);
        listener.menu.setVisible(false);
        // Returning false lets the focus manager also dispatch the event normally.
        return false;
      default:
        KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(listener.owner.owner.textField, e);
        return false;
    }
  }
}
