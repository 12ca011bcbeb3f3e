package imagestudio;

import com.torlelin.image.ImageElement;
import com.torlelin.image.ImageObject;
import com.torlelin.imagestudio.model.Zone;
import com.torlelin.imagestudio.model.ZoneManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * Asks where an extracted image goes: into a new object of a chosen zone, or into objects of the
 * current zone picked from a list. Cancelled unless closed with OK.
 */
public class ImportDialog extends JDialog
{
   private static final long serialVersionUID = 1L;

   private final JRadioButton createNew = new JRadioButton( "Create a new object in zone", true );
   private final JRadioButton addToExisting = new JRadioButton( "Add to the selected object" );
   private final JComboBox<Zone> zones;
   private final JList<ImageObject> objects;
   private boolean cancel = true;

   @SuppressWarnings( "unchecked" )
   public ImportDialog( Frame owner, boolean modal, boolean existingFirst, Zone zone )
   {
      super( owner, modal );
      zones = new JComboBox<>( new Vector<Zone>( (List<Zone>) ZoneManager.getInstance().getZones() ) );
      Zone current = zone != null ? zone : ZoneManager.getInstance().getCurrentZone();
      zones.setSelectedItem( current );
      Vector<ImageObject> items = new Vector<>();
      if ( current != null ) {
         for ( ImageElement e : current.getAllObjects() ) {
            if ( e instanceof ImageObject ) {
               items.add( (ImageObject) e );
            }
         }
      }
      objects = new JList<>( items );
      ButtonGroup group = new ButtonGroup();
      group.add( createNew );
      group.add( addToExisting );
      addToExisting.setSelected( existingFirst && !items.isEmpty() );
      JPanel choices = new JPanel( new GridLayout( 0, 1, 4, 4 ) );
      choices.add( createNew );
      choices.add( zones );
      choices.add( addToExisting );
      JPanel content = new JPanel( new BorderLayout( 6, 6 ) );
      content.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
      content.add( choices, BorderLayout.NORTH );
      content.add( new JScrollPane( objects ), BorderLayout.CENTER );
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
      add( content, BorderLayout.CENTER );
      add( buttons, BorderLayout.SOUTH );
      setSize( 360, 400 );
   }

   public boolean isCancel()
   {
      return cancel;
   }

   public boolean isCreateNew()
   {
      return createNew.isSelected();
   }

   public Zone getCurrentZone()
   {
      return (Zone) zones.getSelectedItem();
   }

   public List<ImageObject> getSelectedElements()
   {
      return objects.getSelectedValuesList();
   }
}
