/*
 * Undoable edit that removes several rows of the manual report table and restores them;
 * removedRows.get(i) belongs at indecis[i].
 */
package com.torlelin.image.undo;

import com.torlelin.image.report.DeviceRow;
import com.torlelin.image.report.ManualReportManager;
import com.torlelin.image.report.ReportTableModel;

import java.util.ArrayList;

public class RemoveRowsEdit extends AbstractTableEdit {

	private static final long serialVersionUID = 4780156282246641526L;

	private final ArrayList<DeviceRow> removedRows;
	private final int[] indecis;

	public RemoveRowsEdit(ArrayList<DeviceRow> removedRows, int[] indecis) {
		this.removedRows = removedRows;
		this.indecis = indecis;		
	}
	
	@Override
	public void redo() {
		super.redo();
		ReportTableModel tableModel = ManualReportManager.getInstance().getTableModel();
		// Deletes from the last index backwards so earlier deletions don't shift rows still to be
		// deleted; e.g. indexes [2, 5] delete row 5, then row 2.
		for (int i=indecis.length-1; i > -1; i--) {
			tableModel.deleteRows(indecis[i], indecis[i]);
		}
	}
	
	@Override
	public void undo() {
		super.undo();
		ReportTableModel tableModel = ManualReportManager.getInstance().getTableModel();
		// Reinserts in ascending order, so row 2 returns before row 5 lands at its old place; this
		// relies on the indexes being ascending.
		for (int i=0; i < indecis.length; i++) {
			tableModel.addRow(removedRows.get(i),indecis[i]);
		}
				
	}

	@Override
	public String getPresentationName() {
		return "Remove "+removedRows.size()+" rows";
	}

}
