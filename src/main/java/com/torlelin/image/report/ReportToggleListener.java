/*
 * Toggles manual reporting from the toolbar's report button. It records the action under the start
 * tooltip text, then starts or stops reporting according to ManualReportManager's current state.
 * The button's border and tooltip are set before reporting starts and after it stops.
 */
package com.torlelin.image.report;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReportToggleListener implements ActionListener {
	final ReportToolBar toolBar;

	/**
	 * ReportToggleListener constructor.
	 * 
	 * @param toolBar ReportToolBar
	 */
	ReportToggleListener(final ReportToolBar toolBar) {
		this.toolBar = toolBar;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		ActionTracker.externalActionPerformed(this.toolBar.startReportingToolTip, this);
		if (!ManualReportManager.getInstance().isReporting()) {
			this.toolBar.reportButton.setBorderPainted(true);
			this.toolBar.reportButton.setToolTipText(this.toolBar.stopReportingToolTip);
			ManualReportManager.getInstance().startReporting();
		} else {
			ManualReportManager.getInstance().stopReporting();
			this.toolBar.reportButton.setBorderPainted(false);
			this.toolBar.reportButton.setToolTipText(this.toolBar.startReportingToolTip);
		}

	}
}
