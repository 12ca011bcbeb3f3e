package imagestudio.app.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Builds the rows of a form: a label on the left and its editor filling the rest.
 */
public final class AbstractArrayResource
{
   private static final int LABEL_WIDTH = 120;

   private AbstractArrayResource()
   {
   }

   public static JPanel createLabeledRow( String label, Component editor )
   {
      JPanel row = new JPanel( new BorderLayout( 8, 0 ) );
      row.setOpaque( false );
      row.setBorder( BorderFactory.createEmptyBorder( 4, 4, 4, 4 ) );
      JLabel name = new JLabel( label == null ? "" : label );
      name.setPreferredSize( new Dimension( LABEL_WIDTH, name.getPreferredSize().height ) );
      row.add( name, BorderLayout.WEST );
      row.add( editor, BorderLayout.CENTER );
      return row;
   }
}
