package imagestudio;

import java.awt.BorderLayout;
import java.awt.Frame;

import imagestudio.panels.DevicesPanel;

/**
 * A window holding the studio's list of devices. One instance is kept; each request refreshes
 * the list.
 */
public class DevicesDialog extends BaseDialog
{
   private static final long serialVersionUID = 1L;

   private static DevicesDialog instance;

   private DevicesDialog( Frame owner, boolean modal )
   {
      super( owner, modal );
      setTitle( "Devices" );
      getContentPane().setLayout( new BorderLayout() );
      getContentPane().add( DevicesPanel.getInstance(), BorderLayout.CENTER );
      setSize( 300, 400 );
      setLocationRelativeTo( owner );
   }

   public static synchronized DevicesDialog getInstance( Frame owner, boolean modal )
   {
      if ( instance == null )
         instance = new DevicesDialog( owner, modal );
      DevicesPanel.getInstance().refresh();
      return instance;
   }
}
