/*
 * Runs on the event thread after a clear-report click: it asks the user and, on confirmation,
 * snapshots every row and its index for a RemoveRowsEdit before the manager empties the table.
 */
package com.torlelin.image.report;

import com.torlelin.image.undo.RemoveRowsEdit;

import imagestudio.MessageDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Asks for confirmation before clearing the report table. Any answer other than YES_OPTION leaves
 * the table untouched.
 */
class ClearReportTask implements Runnable
{
    final ClearReportListener listener;

    ClearReportTask( ClearReportListener l )
    {
        this.listener = l;
    }

    public void run()
    {
        if (MessageDialog.confirm("Do you want to clear report table?", "Clear Report", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
        {
            return;
        }
        // Undoable clearing report table
        ReportTableModel model = (ReportTableModel)ManualReportManager.getInstance().getPanel().getPanel().getTable().getModel();
        // Indices run from 0 to n-1 in order; with three rows the array is [0, 1, 2], and an empty
        // table gives an empty array.
        int[] rowindices = new int[model.getRowsData().size()];
        for ( int index = 0; index < rowindices.length; index++ )
        {
            rowindices[index] = index;
        }
        // The rows are copied into a new list before reversing so the model's own list keeps its
        // order; rows r0, r1, r2 become [r2, r1, r0].
        ArrayList list = new ArrayList(model.getRowsData());
        Collections.reverse(list);
        RemoveRowsEdit edit = new RemoveRowsEdit(list, rowindices);
		
        // Clearing comes last so the row count and rows above are read from the full table.
        ManualReportManager.getInstance().clearTable();
    }
}
