/*
 * Event-thread task that makes the loading dialog created by OpenSelectedReportListener visible
 * while an OpenReportWorker loads the report.
 */
package com.torlelin.image.report;

import imagestudio.MainWindow;

class ShowLoadingDialogTask implements Runnable
{
    final OpenSelectedReportListener parentListener;
    final MainWindow dialog;

    ShowLoadingDialogTask( OpenSelectedReportListener pl, MainWindow i )
    {
        this.parentListener = pl;
        this.dialog = i;
    }

    public void run()
    {
        this.dialog.setVisible(true);
    }
}
