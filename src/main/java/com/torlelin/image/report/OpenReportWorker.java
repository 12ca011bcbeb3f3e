/*
 * SwingWorker that loads a report off the event thread, from the given file or, when none was
 * given, through the manager's openReport, then closes the loading dialog and reports any failure.
 */
package com.torlelin.image.report;

import com.torlelin.utils.ReporterFacade;

import imagestudio.MainWindow;

import java.io.File;

import javax.swing.SwingWorker;

class OpenReportWorker extends SwingWorker<Void, Void>
{
    final ReportToolBar toolBar;
    private MainWindow dialog;
    private File file;
    /**
     * Written in doInBackground and read in done, which SwingWorker runs on the event thread after
     * the background work has finished.
     */
    private String errorMessage = null;

    public OpenReportWorker( ReportToolBar r, MainWindow d, File template )
    {
        this.toolBar = r;
        this.dialog = d;
        this.file = template;
    }

    protected Void doInBackground()
    {
        try
        {
            if ( file != null )
            {
                ManualReportManager.getInstance().loadReport( file );
            }
            else
            {
                ManualReportManager.getInstance().openReport();
            }
        }
        catch ( Exception e )
        {
            // The exception itself is dropped; only this fixed message reaches the user.
            errorMessage = "Failed to open the report";
            ReportToolBar.log.debug( "Failed to open the report" );
        }
        return null;
    }

    @Override
    protected void done()
    {
        dialog.dispose();
        super.done();
        if ( errorMessage != null )
        {
            ReporterFacade.reportError( errorMessage, "Open Report" );
        }
    }
}
