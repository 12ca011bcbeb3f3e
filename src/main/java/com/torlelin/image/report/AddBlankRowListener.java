/*
 * Button listener that does no table work itself: each click queues an AddBlankRowTask on the
 * Swing event thread, which appends the blank row later.
 */
package com.torlelin.image.report;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class AddBlankRowListener implements ActionListener
{
    final ReportToolBar toolBar;

    AddBlankRowListener( ReportToolBar t )
    {
        toolBar = t;
    }

    public void actionPerformed( ActionEvent evt )
    {
        SwingUtilities.invokeLater( new AddBlankRowTask( this ) );
    }
}
