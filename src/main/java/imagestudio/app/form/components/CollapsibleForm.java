package imagestudio.app.form.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A titled form whose items can be hidden (collapsed), with a help link in its header and buttons
 * at its bottom.
 */
public class CollapsibleForm extends JPanel
{
   private static final long serialVersionUID = 1L;

   private final JLabel title = new JLabel();
   private final JPanel header = new JPanel( new BorderLayout() );
   private final JPanel items = new JPanel();
   private final JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
   private JButton helpButton;

   public CollapsibleForm()
   {
      super( new BorderLayout() );
      items.setLayout( new BoxLayout( items, BoxLayout.Y_AXIS ) );
      title.setFont( title.getFont().deriveFont( java.awt.Font.BOLD ) );
      header.setBorder( BorderFactory.createEmptyBorder( 4, 4, 4, 4 ) );
      header.add( title, BorderLayout.WEST );
      add( header, BorderLayout.NORTH );
      add( items, BorderLayout.CENTER );
      add( buttons, BorderLayout.SOUTH );
   }

   public void setTitle( String text )
   {
      title.setText( text );
   }

   public void setHelpButton( String text, Icon icon, ActionListener listener )
   {
      if ( helpButton != null ) {
         header.remove( helpButton );
      }
      helpButton = new JButton( text, icon );
      helpButton.setBorderPainted( false );
      helpButton.setContentAreaFilled( false );
      helpButton.addActionListener( listener );
      header.add( helpButton, BorderLayout.EAST );
   }

   public void addComponentItem( Component item )
   {
      items.add( item );
   }

   public void clearAllItems()
   {
      items.removeAll();
   }

   public void addButton( JButton button )
   {
      buttons.add( button );
   }

   public void removeButtons()
   {
      buttons.removeAll();
   }

   /** Shows the items and buttons, or hides them leaving only the title. */
   public void expand( boolean expanded )
   {
      items.setVisible( expanded );
      buttons.setVisible( expanded );
   }

   @Override
   public void setEnabled( boolean enabled )
   {
      super.setEnabled( enabled );
      for ( Component c : items.getComponents() ) {
         c.setEnabled( enabled );
      }
   }
}
