/*
 * Runnable queued by AddBlankRowListener that walks from the report manager singleton down to the
 * screenshot table's model and appends one blank row.
 */
package com.torlelin.image.report;

class AddBlankRowTask implements Runnable
{
    final AddBlankRowListener listener;

    AddBlankRowTask( AddBlankRowListener l )
    {
       this.listener = l;
    }

    public void run()
    {
        ReportTableModel model = ManualReportManager.getInstance().getPanel().getPanel().getTable().getReporterModel();
        model.addBlankRow();
    }
}
