/*
 * Copies the second column of a table's selected row to the system clipboard on Ctrl+C. The key
 * binding is registered on the table in the constructor under the command "Copy", active while the
 * table has focus.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

class TableCopyListener implements ActionListener {

	private JTable table;
	private StringSelection selection;
	private Clipboard clipboard;

	public TableCopyListener(JTable table) {
	this.table = table;
	// Uses the Ctrl modifier on every platform.
	KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_C,ActionEvent.CTRL_MASK, false);
	this.table.registerKeyboardAction(this, "Copy", key,
	       JComponent.WHEN_FOCUSED);
	clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	public JTable getTable() {
	  return table;
	}

	/**
	 * Replacing the table changes which table actionPerformed reads, but the key binding stays on
	 * the table given to the constructor.
	 */
	public void setTable(JTable table) {
	  this.table = table;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().compareTo("Copy") == 0) {
			// getValueAt uses view indexes, so column 1 is the second visible column.
			// String.valueOf turns a null cell into "null".
			int columnIndex = 1;
			int rowIndex = table.getSelectedRow();
			// getSelectedRow returns -1 when no row is selected, so nothing is copied.
			if (rowIndex <0) {
				return;
			}
			String rowData = String.valueOf(table.getValueAt(rowIndex,
			        columnIndex));
			selection = new StringSelection(rowData);
			clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(selection, selection);
		}
	}
}
