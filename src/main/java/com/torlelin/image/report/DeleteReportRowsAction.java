/*
 * Shared Delete-key action that removes the table's selected rows one at a time through the report
 * model, collecting the removed row data in original order alongside the selected indices for a
 * RemoveRowsEdit.
 */
package com.torlelin.image.report;

import com.torlelin.image.undo.RemoveRowsEdit;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;

public class DeleteReportRowsAction extends ActionTracker
{
    private static final long serialVersionUID = -4852145737290582953L;
    private static DeleteReportRowsAction singleton;

    public static DeleteReportRowsAction getInstance()
    {
        return singleton;
    }

    static
    {
        singleton = new DeleteReportRowsAction();
    }

    DeleteReportRowsAction()
    {
        super( "Delete rows", "DeleteRowsAction" );
        putValue( "ShortDescription", "Delete rows" );
        putValue( "MnemonicKey", new Integer( KeyEvent.VK_DELETE ) );
        putValue( "AcceleratorKey", KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ) );
    }

    public void act( ActionEvent evt )
    {
        ScreenshotTable table = ManualReportManager.getInstance().getPanel().getPanel().getTable();
        int[] selectedRows = table.getSelectedRows();
        // With no selection there is nothing to delete, so no edit is built.
        if ( selectedRows.length == 0 )
        {
            return;
        }
        ArrayList rowsToDelete = new ArrayList();
        // Rows go from the highest selected index down, because JTable returns selected rows in
        // ascending order and deleting a lower row first would shift the higher indices; for
        // selection [1, 3] row 3 goes before row 1.
        for ( int i = selectedRows.length - 1; i > -1; i-- )
        {
            // Inserting at position 0 while walking backward leaves rowsToDelete in ascending row
            // order, matching selectedRows.
            rowsToDelete.add( 0, table.getReporterModel().getRowsData().get( selectedRows[i] ) );
            table.getReporterModel().deleteRows( selectedRows[i], selectedRows[i] );
        }
        RemoveRowsEdit edit = new RemoveRowsEdit( rowsToDelete, selectedRows );
    }
}
