/*
 * Copies to the system clipboard the XPath that XPathService builds for one tree node, prefixed
 * with PropertiesDialog.XPATH_PREFIX.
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

class CopyUniqueXPathAction implements ActionListener
   {
   final UiNode element;
   final TreePopupMouseAdapter menu;

   CopyUniqueXPathAction(TreePopupMouseAdapter popupMenu, UiNode elementToCopy)
      {
      menu = popupMenu;
      element = elementToCopy;
      }

   @Override
   public void actionPerformed(ActionEvent e)
      {
      ActionTracker.externalActionPerformed("Copy Unique XPath", this);
      // Differs from CopyUniqueXPathSkipTextAction only in the first boolean passed to
      // getNodeText: false here and true there.
      final String xpath = PropertiesDialog.XPATH_PREFIX + XPathService.getInstance().getNodeText(element, false, true);
      final StringSelection stringSelection = new StringSelection(xpath);
      final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      // The StringSelection is passed as its own clipboard owner, and it takes no action when
      // ownership is lost.
      clipboard.setContents(stringSelection, stringSelection);
      }
   }
