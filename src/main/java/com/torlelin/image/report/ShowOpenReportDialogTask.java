/*
 * Event-thread task that makes the loading dialog created by OpenReportFileListener visible while
 * an OpenReportWorker opens a report.
 */
package com.torlelin.image.report;

import imagestudio.MainWindow;

class ShowOpenReportDialogTask implements Runnable
{
    final OpenReportFileListener parentListener;
    final MainWindow dialog;

    ShowOpenReportDialogTask( OpenReportFileListener pl, MainWindow d )
    {
        this.parentListener = pl;
        this.dialog = d;
    }

    public void run()
    {
        this.dialog.setVisible( true );
    }
}
