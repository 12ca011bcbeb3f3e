/*
 * Toolbar listener that records the click with ActionTracker under the toolbar's clear-report
 * tooltip text, then queues ClearReportTask on the event thread, where confirmation and clearing
 * happen.
 */
package com.torlelin.image.report;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ClearReportListener implements ActionListener
{
    final ReportToolBar toolBar;

    ClearReportListener(ReportToolBar r)
    {
        this.toolBar = r;
    }

    public void actionPerformed(ActionEvent evt)
    {
        ActionTracker.externalActionPerformed(this.toolBar.clearReportToolTip, this);
        SwingUtilities.invokeLater( new ClearReportTask( this ) );
    }
}
