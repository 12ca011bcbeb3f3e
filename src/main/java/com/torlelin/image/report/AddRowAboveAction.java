/*
 * Shared Ctrl+A action that takes the lead selected row of the report table and asks the report
 * model to add a blank row at that index.
 */
package com.torlelin.image.report;

import com.torlelin.image.undo.AddBlankRowEdit;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class AddRowAboveAction extends ActionTracker
{
    private static final long serialVersionUID = -4852145737290582953L;
    private static AddRowAboveAction singleton;

    public static AddRowAboveAction getInstance()
    {
        return singleton;
    }

    /**
     * The single instance is built when the class loads, before any static method can run, so
     * getInstance always returns it.
     */
    static
    {
        singleton = new AddRowAboveAction();
    }

    AddRowAboveAction()
    {
        super( "Add row above", "AddRowAction" );
        putValue( "ShortDescription", "Add row above" );
        putValue( "MnemonicKey", new Integer( KeyEvent.VK_A ) );
        putValue( "AcceleratorKey", KeyStroke.getKeyStroke( KeyEvent.VK_A, InputEvent.CTRL_MASK ) );
        setEnabled( true );
    }

    public void act( ActionEvent evt )
    {
        ScreenshotTable table = ManualReportManager.getInstance().getPanel().getPanel().getTable();
        int selectedIndex = table.getSelectionModel().getLeadSelectionIndex();
        // The lead index is -1 when nothing is selected; returning here keeps a negative index
        // from reaching the model.
        if ( selectedIndex < 0 )
        {
            return;
        }
        table.getReporterModel().addBlankRow( selectedIndex, false );
        AddBlankRowEdit edit = new AddBlankRowEdit( selectedIndex );
    }
}
