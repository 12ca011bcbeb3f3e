package com.torlelin.image.report;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ReportDialogCloseListener extends WindowAdapter
{
    final ReportDialog dialog;

    ReportDialogCloseListener( ReportDialog rd )
    {
        this.dialog = rd;
    }

    /**
     * Clicks the toolbar report button, when selected, so its toggle state follows the dialog closing.
     */
    public void windowClosing( WindowEvent e )
    {
        if ( dialog.panel.getToolBar().getReportButton().isSelected() )
            dialog.panel.getToolBar().getReportButton().doClick();
    }
}
