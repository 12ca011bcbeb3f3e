/*
 * Selection handler for a report picked from a list: handleSelection passes the chosen ReportFile
 * to openSelectedReport. That method may save the current report first, then shows an
 * indeterminate loading dialog and hands the file to an OpenReportWorker.
 */
package com.torlelin.image.report;

import com.torlelin.config.ProductConfig;

import imagestudio.MainWindow;
import imagestudio.MessageDialog;
import imagestudio.app.controller.ApplicationController;
import imagestudio.selection.SelectionHandler;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class OpenSelectedReportListener implements SelectionHandler<ReportFile>
{
    final ReportToolBar toolBar;

    OpenSelectedReportListener( ReportToolBar r )
    {
        this.toolBar = r;
    }

    /**
     * In manual mode with a report in progress, a YES_OPTION answer stops and saves it first. Any
     * other answer continues without saving.
     */
    public void openSelectedReport( ReportFile template )
    {
        if (ProductConfig.manualMode && ManualReportManager.getInstance().isReporting())
        {
            int res = MessageDialog.confirm("Do you want to save the existing report?", "Open Report", JOptionPane.YES_NO_CANCEL_OPTION);
            if (res == JOptionPane.YES_OPTION)
            {
                ManualReportManager.getInstance().stopReporting();
                ManualReportManager.getInstance().saveReport();
            }
        }
        try
        {
            MainWindow dlg = new MainWindow(SwingUtilities.windowForComponent(ApplicationController.getInstance().getView()), true, false);
            dlg.setTitle("Loading the report");
            dlg.setIndeterminate(true);
            SwingUtilities.invokeLater( new ShowLoadingDialogTask( this, dlg ) );
            // Passing the file makes the worker call loadReport on it instead of openReport; the
            // worker disposes the dialog when it finishes.
            OpenReportWorker olw = new OpenReportWorker(this.toolBar, dlg, template);
            olw.execute();
        }
        catch ( Exception e )
        {
            // Only dialog creation and worker start are covered here; load failures are reported
            // by the worker itself.
            ReportToolBar.log.debug("Failed to open a report from the reoprts zip list");
        }
    }

    public void handleSelection( ReportFile element )
    {
        openSelectedReport( element );
    }
}
