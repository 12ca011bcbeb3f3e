/*
 * Resizable dialog showing the source screenshot stored for one device in one recorded report
 * event, titled from that event's step number and description. The constructor registers the
 * dialog as a device listener, reads the image from the event's per-device entry and sizes the
 * window relative to the screen. ImageViewerResizeListener rescales the image as the window
 * changes size, and ImageViewerCloseListener undoes the registration and links on close. Of the
 * device callbacks only deviceEdited acts, refreshing the title.
 */
package com.torlelin.image.report;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;

import imagestudio.actions.ActionTracker;
import imagestudio.app.controller.ApplicationController;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class ImageViewerDialog extends JDialog implements DeviceListener
{
    private static final long serialVersionUID = 4677881297186597873L;
    private static final Logger log = Logger.getLogger( ImageViewerDialog.class );
    /**
     * img, originalImgSize and imageRatio are fixed from the source image in the constructor and
     * read by the resize listener; the close listener sets img to null.
     */
    BufferedImage img = null;
    Dimension originalImgSize = null;
    JPanel contentPanel;
    JLabel label;
    final int eventId;
    final Device device;
    /**
     * Size after the last pack, which the resize listener compares against to see how far the
     * window changed.
     */
    Dimension previousSize;
    ComponentAdapter componentListener;
    double imageRatio;

    public ImageViewerDialog( int eventId, Device device )
    {
        super( ApplicationController.getInstance().getFrame() );
        DeviceManager.getInstance().addDeviceListener( this );
        this.device = device;
        this.eventId = eventId;
        setIconImage( ActionTracker.createImageIcon( "/imagestudio/resources/ProductIcon_M_16x16" ).getImage() );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        setResizable( true );
        DeviceRow event = ManualReportManager.getInstance().getEventById( device, eventId );
        String deviceId = device.getDeviceInfo().getSerialNumber();
        img = event.devices.get( deviceId ).getSourceImage();
        originalImgSize = new Dimension( img.getWidth(), img.getHeight() );
        // Width over height; a 1080 by 1920 portrait image gives 0.5625.
        imageRatio =  ( double ) img.getWidth() / ( double ) img.getHeight();
        label = new JLabel( new ImageIcon( img ) );
        label.setMinimumSize( originalImgSize );
        contentPanel = new JPanel();
        contentPanel.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
        contentPanel.add( label );
        setContentPane( contentPanel );
        this.pack();
        // Recorded after pack so the first comparison in the resize listener starts from the
        // packed size.
        previousSize = this.getSize();
        this.addWindowListener( new ImageViewerCloseListener( this, device, eventId ) );
        componentListener = new ImageViewerResizeListener( this );
        this.addComponentListener( componentListener );
        try
        {
            double h = Toolkit.getDefaultToolkit().getScreenSize().getHeight();
            // Height is 90% of the screen height and width is 80% of the screen height times the
            // ratio; on a 1000-pixel-high screen with ratio 0.5 this gives 400 by 900.
            setSize( ( int ) ( h * 0.8 * imageRatio ), ( int ) ( h * 0.9 ) );
        }
        catch ( Exception e )
        {
            log.warn( "Could not resize image window", e );
        }
    }

    public void deviceStatusChange( Device device, DeviceStatus status )
    {}

    @Override
    public void deviceEdited( Device device )
    {
        // getTitle builds the text on every call, so passing its result back to setTitle updates
        // the window title with the edited device's name.
        setTitle( getTitle() );
    }

    public String getTitle()
    {
        DeviceRow event = ManualReportManager.getInstance().getEventById( device, eventId );
        int index = ManualReportManager.getInstance().indexOfEventId( device, eventId );
        // The step number is the manager's index for this event, printed as returned.
        return "Step " + index + ": " + event.getDescription() + ". Device: " + device.getDeviceInfo().getName();
    }

    @Override
    public void deviceAdded( Device device )
    {
    }

    @Override
    public void deviceRemoved( Device device )
    {
    }

    @Override
    public void stopRecording( Device device )
    {
    }

}
