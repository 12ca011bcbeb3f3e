package imagestudio.panels;

import com.torlelin.image.ImageObject;
import com.torlelin.imagestudio.model.Zone;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits the name of a new image object before it is added to a zone. Cancelled unless closed with
 * OK; update writes the name to the object.
 */
public class PropertiesDialog extends JDialog
{
   private static final long serialVersionUID = 1L;

   private final JTextField name = new JTextField( 24 );
   private boolean cancel = true;

   public PropertiesDialog( Frame owner, ImageObject object, Zone zone )
   {
      super( owner, true );
      name.setText( object.getName() );
      JPanel fields = new JPanel( new GridLayout( 0, 2, 6, 6 ) );
      fields.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
      fields.add( new JLabel( "Name" ) );
      fields.add( name );
      fields.add( new JLabel( "Zone" ) );
      fields.add( new JLabel( zone == null ? "" : zone.getName() ) );
      JButton ok = new JButton( "OK" );
      JButton cancelButton = new JButton( "Cancel" );
      ok.addActionListener( e -> {
         cancel = name.getText().trim().isEmpty();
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
   }

   public boolean isCancel()
   {
      return cancel;
   }

   public void update( ImageObject object )
   {
      String newName = name.getText().trim();
      if ( !newName.equals( object.getName() ) ) {
         object.rename( newName, true, true );
      }
   }
}
