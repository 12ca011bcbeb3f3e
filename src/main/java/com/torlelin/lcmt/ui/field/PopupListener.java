/*
 * A popup menu listener that registers its PopupKeyDispatcher with the current keyboard focus
 * manager when the completion popup is about to show. It removes the dispatcher when the popup
 * hides or is cancelled, so keys are rerouted only while suggestions are visible.
 */
package com.torlelin.lcmt.ui.field;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;

import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupListener implements PopupMenuListener {

  /**
   * Created once per listener, so the instance removed is the same one that was added.
   */
  KeyEventDispatcher keyDispatcher;

  final JPopupMenu menu;

  final CompletionWorker owner;

  PopupListener(final CompletionWorker owner, final JPopupMenu menu) {
    this.owner = owner;
    this.menu = menu;
    keyDispatcher = new PopupKeyDispatcher(this);
  }

  @Override
  public void popupMenuWillBecomeVisible(final PopupMenuEvent event) {
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
  }

  @Override
  public void popupMenuWillBecomeInvisible(final PopupMenuEvent event) {
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
  }

  @Override
  public void popupMenuCanceled(final PopupMenuEvent event) {
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
  }

}
