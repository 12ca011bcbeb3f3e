/*
 * Toolbar listener that starts a new UpdateTestRunWorker on each click, so connecting to the test
 * tool and choosing a run happen off the event thread.
 */
package com.torlelin.image.report;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UpdateTestRunListener implements ActionListener
{
    final ReportToolBar toolBar;

    UpdateTestRunListener( ReportToolBar toolBar1 )
    {
        this.toolBar = toolBar1;
    }

    public void actionPerformed( ActionEvent e )
    {
        UpdateTestRunWorker worker = new UpdateTestRunWorker(this);
        worker.execute();
    }
}
