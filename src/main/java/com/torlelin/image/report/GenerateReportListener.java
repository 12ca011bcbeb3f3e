/*
 * Toolbar listener that records the click, disables the publish button and starts a
 * GenerateReportThread so report generation runs off the event thread.
 */
package com.torlelin.image.report;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GenerateReportListener implements ActionListener
{
    final ReportToolBar toolBar;

    GenerateReportListener( ReportToolBar t )
    {
        this.toolBar = t;
    }

    public void actionPerformed( ActionEvent e )
    {
        ActionTracker.externalActionPerformed( "Generate/Open Report", this );
        this.toolBar.publishButton.setEnabled( false );
        Thread thread = new GenerateReportThread( this );
        try
        {
            thread.start();
        }
        finally
        {
            this.toolBar.publishButton.setEnabled( true );
        }
    }
}
