/*
 * Toolbar listener for opening a report: it records the click and offers to save a report in
 * progress when in manual mode. It then shows an indeterminate loading dialog and runs an
 * OpenReportWorker with no file, which makes the worker call the manager's openReport and dispose
 * the dialog when finished.
 */
package com.torlelin.image.report;

import com.torlelin.config.ProductConfig;

import imagestudio.MainWindow;
import imagestudio.MessageDialog;
import imagestudio.actions.ActionTracker;
import imagestudio.app.controller.ApplicationController;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class OpenReportFileListener implements ActionListener
{
    final ReportToolBar toolBar;

    OpenReportFileListener( ReportToolBar t )
    {
        this.toolBar = t;
    }

    public void actionPerformed( ActionEvent evt )
    {
        ActionTracker.externalActionPerformed( toolBar.openReportToolTip, this );
        if ( ProductConfig.manualMode && ManualReportManager.getInstance().isReporting() )
        {
            // A YES_OPTION answer stops and saves the current report. Any other answer continues to
            // open without saving.
            int res = MessageDialog.confirm( "Do you want to save the existing report?", "Closing SeeTest Manual", JOptionPane.YES_NO_CANCEL_OPTION );
            if ( res == JOptionPane.YES_OPTION )
            {
                ManualReportManager.getInstance().stopReporting();
                ManualReportManager.getInstance().saveReport();
            }
        }
        try
        {
            MainWindow dlg = new MainWindow( SwingUtilities.windowForComponent( ApplicationController.getInstance().getView() ), true, false );
            dlg.setTitle( "Loading the report" );
            dlg.setIndeterminate( true );
            SwingUtilities.invokeLater( new ShowOpenReportDialogTask( this, dlg ) );
            ( new OpenReportWorker( toolBar, dlg, null ) ).execute();
        }
        catch ( Exception e )
        {
            // Only failures while building the dialog or starting the worker land here, and they
            // are logged at debug level; errors from loading itself are reported by the worker.
            ReportToolBar.log.debug( "Failed to open a report from the file chooser" );
        }
    }
}
