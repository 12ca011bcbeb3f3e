/*
 * Copies the selected row of the properties table to the system clipboard as the property name,
 * then PropertiesDialog.EQL, then the value.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyPropertyAction implements ActionListener
   {
   final PropertiesDialog propertiesDialog;

   CopyPropertyAction(PropertiesDialog dialog)
      {
      propertiesDialog = dialog;
      }

   @Override
   public void actionPerformed(ActionEvent actionevent)
      {
      ActionTracker.externalActionPerformed("Copy", this);

      final int row = propertiesDialog.table.getSelectedRow();

      // With no row selected, getSelectedRow returns -1 and nothing is copied.
      if (row < 0)
         return;

      StringBuilder sb = new StringBuilder();
      // The value column is read with row -(row + 2), which PropertiesTableModel decodes back to
      // the same index and answers with the stored value, skipping its bounds correction; for
      // example, row 3 is passed as -5.
      sb.append(propertiesDialog.table.getValueAt(row, 0)).append(PropertiesDialog.EQL)
            .append(propertiesDialog.table.getValueAt(-(row + 2), 1));

      final StringSelection stringSelection = new StringSelection(sb.toString());
      final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboard.setContents(stringSelection, stringSelection);
      }
   }
