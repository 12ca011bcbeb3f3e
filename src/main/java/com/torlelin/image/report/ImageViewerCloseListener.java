/*
 * Cleans up after an ImageViewerDialog has closed, undoing the links its constructor set up so the
 * dialog and its image can be collected.
 */
package com.torlelin.image.report;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ImageViewerCloseListener extends WindowAdapter
{
    final ImageViewerDialog viewer;
    final Device device;
    final int eventId;

    ImageViewerCloseListener( ImageViewerDialog v, Device device1, int id )
    {
        this.viewer = v;
        this.device = device1;
        this.eventId = id;
    }

    /**
     * The dialog uses DISPOSE_ON_CLOSE, so this runs once the dialog has been disposed.
     */
    public void windowClosed( WindowEvent e )
    {
        viewer.img = null;
        DeviceManager.getInstance().removeDeviceListener( viewer );
        // The event or device entry lookup may fail; catching it here keeps the listener removal
        // below running.
        try
        {
            ManualReportManager.getInstance().getEventById( device, eventId ).devices.get( device.getDeviceInfo().getSerialNumber()).setPanel((ImageViewerDialog) null);
        }
        catch ( Exception e1 )
        {
            // ignored
        }
        try
        {
            viewer.removeComponentListener( viewer.componentListener );
            viewer.removeWindowListener( this );
        }
        catch ( Exception e1 )
        {
            //nop
        }
        System.gc();
    }
}
