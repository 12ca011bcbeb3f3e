/*
 * Undoable edit for the manual report table: redo inserts a blank row at a fixed index and undo
 * deletes the single row at that same index.
 */
package com.torlelin.image.undo;

import com.torlelin.image.report.ManualReportManager;
import com.torlelin.image.report.ReportTableModel;

public class AddBlankRowEdit extends AbstractTableEdit {

	private static final long serialVersionUID = 4780156282246641526L;
	private final int index;
	

	public AddBlankRowEdit(int index) {
		this.index = index;
		
	}

	@Override
	public void redo() {
		super.redo();
		// The table model is fetched on each call, not stored.
		ReportTableModel tableModel = (ReportTableModel)ManualReportManager.getInstance().getPanel().getPanel().getTable().getModel();
		tableModel.addBlankRow(index,false);
		
	}
	
	@Override
	public void undo() {
		super.undo();
		ReportTableModel tableModel = (ReportTableModel)ManualReportManager.getInstance().getPanel().getPanel().getTable().getModel();
		tableModel.deleteRows(index,index);		
	}

	@Override
	public String getPresentationName() {
		return "Add blank row at "+index;
	}


}
