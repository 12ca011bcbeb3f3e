package imagestudio;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.imagestudio.commands.ScriptCommandFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import imagestudio.scriptbuilder.ScriptBuilder;

/**
 * Collects the elements of a layout test, added from the object spy by xpath, and adds a layout
 * test command listing them to the script.
 */
public class LayoutTestDialog extends JDialog
{
   private static final long serialVersionUID = 1L;

   private final AbstractDevice device;
   private final List<String[]> elements = new ArrayList<>();
   private final DefaultTableModel model = new DefaultTableModel( new Object[] { "Name", "XPath", "Web" }, 0 );

   public LayoutTestDialog( Window owner, DumpTreeOverlay dump, AbstractDevice device )
   {
      super( owner, "Layout Test" );
      this.device = device;
      JTable table = new JTable( model );
      JButton add = new JButton( "Add to Script" );
      add.addActionListener( e -> addToScript() );
      JButton remove = new JButton( "Remove" );
      remove.addActionListener( e -> {
         int row = table.getSelectedRow();
         if ( row >= 0 ) {
            elements.remove( row );
            updateElements();
         }
      } );
      JButton clear = new JButton( "Clear" );
      clear.addActionListener( e -> initAll() );
      JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
      buttons.add( remove );
      buttons.add( clear );
      buttons.add( add );
      getContentPane().setLayout( new BorderLayout() );
      add( new JScrollPane( table ), BorderLayout.CENTER );
      add( buttons, BorderLayout.SOUTH );
      setSize( 500, 250 );
   }

   /** Starts a new layout test with no elements. */
   public void initAll()
   {
      elements.clear();
      updateElements();
   }

   public void createElementFromXpath( String name, String xpath, boolean web )
   {
      elements.add( new String[] { name, xpath, Boolean.toString( web ) } );
   }

   /** Shows the elements collected so far. */
   public void updateElements()
   {
      model.setRowCount( 0 );
      for ( String[] e : elements ) {
         model.addRow( e );
      }
   }

   /** The layout test as XML: one element per line, with its name, xpath and whether it is web. */
   public String toXml()
   {
      StringBuilder xml = new StringBuilder( "<layout device=\"" ).append( escape( device == null ? "" : device.getDeviceName() ) ).append( "\">\n" );
      for ( String[] e : elements ) {
         xml.append( "  <element name=\"" ).append( escape( e[0] ) ).append( "\" xpath=\"" ).append( escape( e[1] ) )
               .append( "\" web=\"" ).append( e[2] ).append( "\"/>\n" );
      }
      return xml.append( "</layout>" ).toString();
   }

   private void addToScript()
   {
      if ( elements.isEmpty() ) {
         MessageDialog.showMessage( "Add elements from the object spy first", getTitle() );
         return;
      }
      ScriptBuilder.getInstance().addCommand( ScriptCommandFactory.getInstance().runLayoutTest( toXml() ) );
   }

   private static String escape( String s )
   {
      return s == null ? "" : s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( "\"", "&quot;" );
   }
}
