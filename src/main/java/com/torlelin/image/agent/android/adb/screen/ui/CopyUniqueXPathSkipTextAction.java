/*
 * Copies to the system clipboard the XPath that XPathService builds for one tree node with
 * getNodeText's first flag set, prefixed with PropertiesDialog.XPATH_PREFIX.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.UiNode;
import com.torlelin.image.xpath.XPathService;

import imagestudio.actions.ActionTracker;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyUniqueXPathSkipTextAction implements ActionListener
   {
   final UiNode element;
   final TreePopupMouseAdapter menu;

   CopyUniqueXPathSkipTextAction(TreePopupMouseAdapter popupMenu, UiNode elementToCopy)
      {
      menu = popupMenu;
      element = elementToCopy;
      }

   @Override
   public void actionPerformed(ActionEvent e)
      {
      // Apart from the flag below, this tracked action name is the only point where the class
      // differs from CopyUniqueXPathAction.
      ActionTracker.externalActionPerformed("Copy Unique XPath (skip text)", this);
      // The first flag is true here and false in CopyUniqueXPathAction; the second stays true in
      // both.
      final String xpath = PropertiesDialog.XPATH_PREFIX + XPathService.getInstance().getNodeText(element, true, true);
      final StringSelection stringSelection = new StringSelection(xpath);
      final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboard.setContents(stringSelection, stringSelection);
      }
   }
