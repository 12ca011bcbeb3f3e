package imagestudio.actions;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import imagestudio.app.controller.ApplicationController;

/**
 * Shows the table of devices, one row per device in the device manager's order; the table is
 * made the first time it is shown.
 */
public class DeviceTableAction extends ActionTracker
{
   private static final long serialVersionUID = 1L;
   private static DeviceTableAction instance;

   private JTable deviceTable;

   private DeviceTableAction()
   {
      super( "Devices", null );
   }

   public static synchronized DeviceTableAction getInstance()
   {
      if ( instance == null ) {
         instance = new DeviceTableAction();
      }
      return instance;
   }

   /** The device table, or null while it was never shown. */
   public JTable getDeviceTable()
   {
      return deviceTable;
   }

   @Override
   public void act( ActionEvent evt )
   {
      if ( deviceTable == null ) {
         deviceTable = new JTable( new DeviceTableModel() );
         deviceTable.setAutoCreateRowSorter( true );
      } else {
         ( (AbstractTableModel) deviceTable.getModel() ).fireTableDataChanged();
      }
      JDialog dialog = new JDialog( ApplicationController.getInstance().getFrame(), "Devices", false );
      dialog.add( new JScrollPane( deviceTable ) );
      dialog.setSize( 600, 300 );
      dialog.setLocationRelativeTo( dialog.getOwner() );
      dialog.setVisible( true );
   }

   private static class DeviceTableModel extends AbstractTableModel
   {
      private static final long serialVersionUID = 1L;
      private static final String[] COLUMNS = { "Name", "Type", "Status" };

      private List<Device> devices()
      {
         return DeviceManager.getInstance().getDevices();
      }

      @Override
      public int getRowCount()
      {
         return devices().size();
      }

      @Override
      public int getColumnCount()
      {
         return COLUMNS.length;
      }

      @Override
      public String getColumnName( int column )
      {
         return COLUMNS[column];
      }

      @Override
      public Object getValueAt( int row, int column )
      {
         List<Device> all = devices();
         if ( row >= all.size() ) {
            return null;
         }
         Device d = all.get( row );
         switch ( column ) {
            case 0:
               return d.getDeviceInfo().getName();
            case 1:
               return d.getDeviceType();
            default:
               return d.getState();
         }
      }
   }
}
