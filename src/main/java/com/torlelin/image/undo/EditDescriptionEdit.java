/*
 * Undoable edit that switches one report row's description between an old and a new text, finding
 * the row by its index in the manual report table model each time redo or undo runs.
 */
package com.torlelin.image.undo;

import com.torlelin.image.report.DeviceRow;
import com.torlelin.image.report.ManualReportManager;
import com.torlelin.image.report.ReportTableModel;

public class EditDescriptionEdit extends AbstractTableEdit {

	private static final long serialVersionUID = 4780156282246641526L;
	
	private final String oldDescription;
	private final String newDescription;
	private final int rowIndex;
	

	public EditDescriptionEdit(String oldDescription, String newDescription, int rowIndex) {
		// Nulls are stored as empty strings, so redo and undo never pass null to
		// updateDescription.
		this.oldDescription = oldDescription == null?"":oldDescription;
		this.newDescription = newDescription == null?"":newDescription;		
		this.rowIndex = rowIndex;
		
	}
	
	@Override
	public void redo() {
		super.redo();
		ReportTableModel tableModel = (ReportTableModel)ManualReportManager.getInstance().getPanel().getPanel().getTable().getModel();
		// The row is taken by its index at call time, so it must still sit where it was when the
		// edit was recorded.
		DeviceRow row = tableModel.getRowsData().get(rowIndex);
		row.updateDescription(newDescription,true);
		
	}
	
	@Override
	public void undo() {
		super.undo();
		ReportTableModel tableModel = (ReportTableModel)ManualReportManager.getInstance().getPanel().getPanel().getTable().getModel();
		DeviceRow row = tableModel.getRowsData().get(rowIndex);
		row.updateDescription(oldDescription,true);	
	}

	@Override
	public String getPresentationName() {
		return "Edit description to "+newDescription +" at "+rowIndex;
	}


}
