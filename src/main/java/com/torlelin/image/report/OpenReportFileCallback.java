/*
 * Selection handler that opens the chosen report file with the desktop's default application after
 * initialising HtmlEditorFactory; any failure, such as no application for the file type, goes to
 * ErrorReporter instead of being thrown.
 */
package com.torlelin.image.report;

import com.torlelin.imagestudio.ErrorReporter;

import imagestudio.HtmlEditorFactory;
import imagestudio.selection.SelectionHandler;

import java.awt.Desktop;

class OpenReportFileCallback implements SelectionHandler<ReportFile>
{
    final ReportToolBar toolBar;

    OpenReportFileCallback( ReportToolBar t )
    {
        this.toolBar = t;
    }

    public void openReportFile( ReportFile toOpen )
    {
        try
        {
            HtmlEditorFactory.init();
            Desktop.getDesktop().open( toOpen );
        }
        catch ( Exception e )
        {
            ErrorReporter.getInstance().logException( e );
        }
    }

    public void handleSelection( ReportFile element )
    {
        openReportFile( element );
    }
}
