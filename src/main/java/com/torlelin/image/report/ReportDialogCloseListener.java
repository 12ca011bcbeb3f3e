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
     * Clicks the toolbar report button so its toggle state follows the dialog closing.
     */
    public void windowClosed( WindowEvent e )
    {
        dialog.panel.getToolBar().getReportButton().doClick();
    }
}
