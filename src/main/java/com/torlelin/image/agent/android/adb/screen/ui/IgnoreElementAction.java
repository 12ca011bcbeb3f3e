/*
 * Hides one tree node, adds it to the dialog's ignoredElements and repaints the screen panel.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.UiNode;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class IgnoreElementAction implements ActionListener
   {
   final UiNode element;
   final TreePopupMouseAdapter menu;

   IgnoreElementAction(TreePopupMouseAdapter popupMenu, UiNode elementToCopy)
      {
      menu = popupMenu;
      element = elementToCopy;
      }

   @Override
   public void actionPerformed(ActionEvent e)
      {
      ActionTracker.externalActionPerformed("Ignore", this);
      // The node is hidden and recorded before the repaint is requested, so the repaint already
      // sees the change.
      element.setVisible(false);
      menu.dialog.ignoredElements.add(element);
      menu.dialog.repaintPanelScreen();
      }
   }
