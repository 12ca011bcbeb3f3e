package imagestudio;

import com.torlelin.imagestudio.ConnectionInfo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Edits the address and user of a cloud server. Cancelled unless closed with OK; updateData copies
 * the edited values into a connection.
 */
public class CloudServerPropertiesDialog extends JDialog
{
   private static final long serialVersionUID = 1L;

   private final JTextField host = new JTextField( 20 );
   private final JSpinner port = new JSpinner( new SpinnerNumberModel( 80, 1, 65535, 1 ) );
   private final JTextField user = new JTextField( 20 );
   private final JCheckBox secure = new JCheckBox( "Secured connection (HTTPS)" );
   private boolean cancel = true;

   public CloudServerPropertiesDialog( ConnectionInfo info, Frame owner, boolean modal )
   {
      super( owner, "Cloud Server", modal );
      if ( info != null ) {
         host.setText( info.getHost() );
         port.setValue( info.getPort() );
         user.setText( info.getUserName() );
         secure.setSelected( info.isSecure() );
      }
      JPanel fields = new JPanel( new GridLayout( 0, 2, 6, 6 ) );
      fields.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
      fields.add( new JLabel( "Host" ) );
      fields.add( host );
      fields.add( new JLabel( "Port" ) );
      fields.add( port );
      fields.add( new JLabel( "User name" ) );
      fields.add( user );
      fields.add( new JLabel() );
      fields.add( secure );
      JButton ok = new JButton( "OK" );
      JButton cancelButton = new JButton( "Cancel" );
      ok.addActionListener( e -> {
         cancel = false;
         dispose();
      } );
      cancelButton.addActionListener( e -> dispose() );
      JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
      buttons.add( ok );
      buttons.add( cancelButton );
      getContentPane().setLayout( new BorderLayout() );
      add( fields, BorderLayout.CENTER );
      add( buttons, BorderLayout.SOUTH );
      getRootPane().setDefaultButton( ok );
      pack();
      setLocationRelativeTo( owner );
   }

   public boolean isCancel()
   {
      return cancel;
   }

   public void updateData( ConnectionInfo info )
   {
      info.setHost( host.getText().trim() );
      info.setPort( (Integer) port.getValue() );
      info.setUserName( user.getText().trim() );
      info.setSecure( secure.isSelected() );
   }
}
