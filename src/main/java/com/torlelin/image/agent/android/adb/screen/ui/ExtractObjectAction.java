/*
 * Starts single-object extraction: after recording the action, it builds an ExtractionScene from
 * the properties dialog's scene injector, wraps it in an ElementExtractor and calls extract().
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.ElementExtractor;
import com.torlelin.image.ExtractionScene;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExtractObjectAction implements ActionListener
   {
   final TreePopupMouseAdapter menu;

   ExtractObjectAction(TreePopupMouseAdapter popupMenu)
      {
      menu = popupMenu;
      }

   @Override
   public void actionPerformed(ActionEvent actionevent)
      {
      ActionTracker.externalActionPerformed("propertiesDialog.extractObject", this);
      // A new scene and extractor are created on every click, and nothing is kept between runs.
      ExtractionScene objectextractor = new ExtractionScene(menu.dialog.sceneInjector);
      ElementExtractor objectextractordialog = new ElementExtractor(objectextractor);

      objectextractordialog.extract();
      }
   }
