/*
 * Records the action and hands the multiple-element extraction to the properties dialog reached
 * through the popup menu.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExtractMultipleAction implements ActionListener
   {
   final TreePopupMouseAdapter menu;

   ExtractMultipleAction(TreePopupMouseAdapter popupMenu)
      {
      menu = popupMenu;
      }

   @Override
   public void actionPerformed(ActionEvent actionevent)
      {
      ActionTracker.externalActionPerformed("propertiesDialog.extractMultipleObjects", this);
      menu.dialog.extractMultipleElements();
      }
   }
