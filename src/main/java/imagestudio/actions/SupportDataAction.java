package imagestudio.actions;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.utils.SupportData;

import imagestudio.panels.DevicesPanel;

/**
 * Collects support data into a zip the user chooses, for the device chosen in the devices
 * panel (none when no device is chosen).
 */
public class SupportDataAction extends ActionTracker
{
   private static final long serialVersionUID = 1L;

   private static SupportDataAction instance;

   private SupportDataAction()
   {
      super( "Collect Support Data", null );
   }

   public static synchronized SupportDataAction getInstance()
   {
      if ( instance == null )
         instance = new SupportDataAction();
      return instance;
   }

   @Override
   public void act( ActionEvent evt )
   {
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogTitle( getName() );
      chooser.setSelectedFile( new File( SupportData.generateFileName() ) );
      if ( chooser.showSaveDialog( null ) != JFileChooser.APPROVE_OPTION )
         return;
      String description = JOptionPane.showInputDialog( null, "Fault description:", getName(), JOptionPane.PLAIN_MESSAGE );
      if ( description == null )
         return;
      SupportData.collect( false, chooser.getSelectedFile(), null, selectedDevice(), description, "", "", null, false,
            true, selectedDevice() != null, false );
   }

   private static Device selectedDevice()
   {
      String name = DevicesPanel.getInstance().getSelectedDeviceName();
      if ( name == null )
         return null;
      for ( Device device : DeviceManager.getInstance().getDevices() )
      {
         if ( name.equals( device.getDeviceInfo().getName() ) )
            return device;
      }
      return null;
   }
}
