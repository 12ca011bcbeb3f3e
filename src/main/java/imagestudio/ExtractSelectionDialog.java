package imagestudio;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.torlelin.image.ImageObject;
import com.torlelin.image.ImageZone;
import com.torlelin.imagestudio.model.ZoneManager;

/**
 * Modal dialog that lists the elements extracted from a multiple selection, one check box each,
 * and the zone to add the checked ones to.
 */
public class ExtractSelectionDialog extends BaseDialog
{
   private static final long serialVersionUID = 1L;

   private final List<ImageObject> elements;

   private final List<JCheckBox> boxes = new ArrayList<JCheckBox>();

   private final JComboBox<String> zoneCombo;

   public ExtractSelectionDialog( List<ImageObject> elements )
   {
      super( null, true );
      this.elements = elements;
      setTitle( "Extract Multiple Elements" );
      JPanel list = new JPanel( new GridLayout( 0, 1 ) );
      for ( ImageObject element : elements )
      {
         JCheckBox box = new JCheckBox( element.getName(), true );
         boxes.add( box );
         list.add( box );
      }
      zoneCombo = new JComboBox<String>( ZoneManager.getInstance().getZoneNames() );
      ImageZone selected = ZoneManager.getInstance().getSelectedZone();
      if ( selected != null )
         zoneCombo.setSelectedItem( selected.getName() );
      JPanel top = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
      top.add( new JLabel( "Zone:" ) );
      top.add( zoneCombo );
      JButton cancelButton = new JButton( "Cancel" );
      okButton.addActionListener( e -> {
         isApproved = true;
         dispose();
      } );
      cancelButton.addActionListener( e -> {
         isCancel = true;
         dispose();
      } );
      JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
      buttons.setBorder( BUTTONS_BORDER );
      buttons.add( okButton );
      buttons.add( cancelButton );
      getContentPane().setLayout( new BorderLayout() );
      getContentPane().add( top, BorderLayout.NORTH );
      getContentPane().add( new JScrollPane( list ), BorderLayout.CENTER );
      getContentPane().add( buttons, BorderLayout.SOUTH );
      pack();
      setLocationRelativeTo( null );
   }

   public boolean isApplied()
   {
      return isApproved;
   }

   public ImageZone getZone()
   {
      Object name = zoneCombo.getSelectedItem();
      return name == null ? null : ZoneManager.getInstance().getZoneByName( name.toString() );
   }

   public List<ImageObject> getSelectedElements()
   {
      List<ImageObject> selected = new ArrayList<ImageObject>();
      for ( int i = 0; i < boxes.size(); i++ )
      {
         if ( boxes.get( i ).isSelected() )
            selected.add( elements.get( i ) );
      }
      return selected;
   }
}
