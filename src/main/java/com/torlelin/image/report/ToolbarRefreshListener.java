/*
 * A table model listener that re-evaluates the report toolbar's enabled state on every change to
 * its ReportTableModel, enabling the toolbar only while the table has rows.
 */
package com.torlelin.image.report;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

class ToolbarRefreshListener implements TableModelListener {
	final ReportTableModel reportTableModel;

	/**
	 * ToolbarRefreshListener constructor.
	 * 
	 * @param reportTableModel ReportTableModel
	 */
	ToolbarRefreshListener(final ReportTableModel reportTableModel) {
		this.reportTableModel = reportTableModel;
	}

	@Override
	public void tableChanged(final TableModelEvent e) {
		this.reportTableModel.refreshToolbarButtons();
	}
}
