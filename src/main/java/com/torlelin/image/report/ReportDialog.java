/*
 * Report window holding a TableActions panel, opening at 440 by 500 with a minimum size of 440 by
 * 180.
 */
package com.torlelin.image.report;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;

public class ReportDialog extends JDialog
{
    private static final long serialVersionUID = 6734047687065601428L;
    private int MIN_HEIGHT = 180;
    private int MIN_WIDTH = 440;
    private int DEFAULT_HEIGHT = 500;
    TableActions panel;

    public TableActions getPanel()
    {
        return this.panel;
    }

    public ReportDialog( Frame owner )
    {
        super( owner, "Report" );
        // Closing only hides the dialog, so the panel and its table survive and reappear with the
        // same content; the close listener keeps the toolbar button in step.
        setDefaultCloseOperation( JDialog.HIDE_ON_CLOSE );
        setSize( MIN_WIDTH, DEFAULT_HEIGHT );
        setResizable( true );
        this.panel = new TableActions();
        setContentPane( this.panel );
        setMinimumSize( new Dimension( MIN_WIDTH, MIN_HEIGHT ) );
        this.addWindowListener( new ReportDialogCloseListener( this ) );
    }
}
