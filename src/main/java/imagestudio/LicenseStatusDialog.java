package imagestudio;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Shows the state of the licence: a message, the licence properties and an HTML note. When
 * exitOnClose is set, the program ends once the dialog is closed.
 */
public class LicenseStatusDialog extends JDialog
{
   private static final long serialVersionUID = 1L;

   public LicenseStatusDialog( Frame owner, boolean modal, Properties properties, String html, String message,
         boolean update, boolean exitOnClose )
   {
      super( owner, "License Status", modal );
      setDefaultCloseOperation( DISPOSE_ON_CLOSE );
      JPanel content = new JPanel( new BorderLayout( 8, 8 ) );
      content.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
      if ( message != null ) {
         content.add( new JLabel( message ), BorderLayout.NORTH );
      }
      if ( properties != null && !properties.isEmpty() ) {
         String[][] rows = new String[properties.size()][];
         int i = 0;
         for ( String key : properties.stringPropertyNames() ) {
            rows[i++] = new String[] { key, properties.getProperty( key ) };
         }
         JTable table = new JTable( rows, new String[] { "Property", "Value" } );
         table.setEnabled( false );
         JScrollPane scroll = new JScrollPane( table );
         scroll.setPreferredSize( new Dimension( 420, 160 ) );
         content.add( scroll, BorderLayout.CENTER );
      }
      if ( html != null ) {
         JEditorPane note = HtmlEditorFactory.createEditorPane();
         note.setText( html );
         content.add( note, BorderLayout.SOUTH );
      }
      JButton close = new JButton( update ? "Update" : "Close" );
      close.addActionListener( e -> dispose() );
      JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
      buttons.add( close );
      getContentPane().setLayout( new BorderLayout() );
      add( content, BorderLayout.CENTER );
      add( buttons, BorderLayout.SOUTH );
      if ( exitOnClose ) {
         addWindowListener( new WindowAdapter()
         {
            @Override
            public void windowClosed( WindowEvent e )
            {
               System.exit( 0 );
            }
         } );
      }
      pack();
      setLocationRelativeTo( owner );
   }
}
