package imagestudio.panels;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The studio's list of devices; the device chosen in it is the default for device dialogs.
 */
public class DevicesPanel extends JPanel
{
   private static final long serialVersionUID = 1L;
   private static DevicesPanel instance;

   private final DefaultListModel<String> names = new DefaultListModel<>();
   private final JList<String> list = new JList<>( names );

   private DevicesPanel()
   {
      super( new BorderLayout() );
      list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
      add( new JScrollPane( list ), BorderLayout.CENTER );
      refresh();
   }

   public static synchronized DevicesPanel getInstance()
   {
      if ( instance == null ) {
         instance = new DevicesPanel();
      }
      return instance;
   }

   /** Lists the devices the device manager knows, keeping the selection when it still exists. */
   public void refresh()
   {
      String selected = list.getSelectedValue();
      names.clear();
      for ( Device device : DeviceManager.getInstance().getDevices() ) {
         names.addElement( device.getDeviceInfo().getName() );
      }
      if ( selected != null ) {
         list.setSelectedValue( selected, true );
      }
   }

   /** The name of the chosen device, or null when none is chosen. */
   public String getSelectedDeviceName()
   {
      return list.getSelectedValue();
   }
}
