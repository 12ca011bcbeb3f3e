/*
 * Puts whatever PropertiesDialog.getXpathCommandValue returns on the system clipboard, after
 * recording the Copy XPath action.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyXPathAction implements ActionListener
   {
   final PropertiesDialog propertiesDialog;

   CopyXPathAction(PropertiesDialog dialog)
      {
      propertiesDialog = dialog;
      }

   @Override
   public void actionPerformed(ActionEvent actionevent)
      {
      ActionTracker.externalActionPerformed("Copy XPath", this);

      // The string is copied exactly as returned; unlike the unique XPath actions, no XPATH_PREFIX
      // is prepended here.
      String xpath = propertiesDialog.getXpathCommandValue();

      final StringSelection stringSelection = new StringSelection(xpath);
      final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboard.setContents(stringSelection, stringSelection);
      }
   }
