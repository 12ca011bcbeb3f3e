/*
 * Shared Ctrl+D action that saves the screenshot file of the chosen device event through a
 * SaveFileAction of png type. The event data is set from outside through setDeviceEventData and
 * kept in a static field shared by every caller.
 */
package com.torlelin.image.report;

import imagestudio.actions.ActionTracker;
import imagestudio.actions.SaveFileAction;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.KeyStroke;

public class SaveScreenshotAction extends ActionTracker
{
    private static final long serialVersionUID = -1666778507394216993L;
    private static ScreenImage selectedDeviceEventData = null;
    private static SaveScreenshotAction singleton;

    public static SaveScreenshotAction getInstance()
    {
        return singleton;
    }

    static
    {
        singleton = new SaveScreenshotAction();
    }

    SaveScreenshotAction()
    {
        super( "Save Screenshot", "SaveCaptureAction" );
        putValue( "ShortDescription", "Save Screenshot" );
        putValue( "MnemonicKey", new Integer( KeyEvent.VK_D ) );
        putValue( "AcceleratorKey", KeyStroke.getKeyStroke( KeyEvent.VK_D, InputEvent.CTRL_MASK ) );
    }

    public void act( ActionEvent evt )
    {
        int[] selected = ManualReportManager.getInstance().getPanel().getPanel().getTable().getSelectedRows();
        if ( selected.length == 0 )
        {
            return;
        }
        // No save happens when the last selected row is the table's last row; with five rows,
        // selection [1, 4] returns here while [1, 2] goes on.
        if ( selected[selected.length - 1] == ManualReportManager.getInstance().getTableModel().getRowCount() - 1 )
        {
            return;
        }
        // The file comes from the last setDeviceEventData call, not from the selected rows checked
        // above.
        File file = selectedDeviceEventData.getFile();
        SaveFileAction saveAction = new SaveFileAction( "Capture Screen", null, "png", file );
        try
        {
            saveAction.act( null );
        }
        catch ( Exception e )
        {
            // Save failures are only logged at debug level.
            _log.debug( e.getMessage() );
        }
    }

    public void setDeviceEventData( ScreenImage eventData )
    {
        selectedDeviceEventData = eventData;
    }
}
