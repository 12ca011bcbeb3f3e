package imagestudio.app.form.components;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A dialog with a row of buttons along its bottom.
 */
public class ButtonPanelDialog extends JDialog
{
   private static final long serialVersionUID = 1L;

   public ButtonPanelDialog( Frame owner, boolean modal )
   {
      super( owner, modal );
   }

   /** An empty, right-aligned row for the dialog's buttons. */
   public JPanel createButtonPanel()
   {
      JPanel panel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
      panel.setBackground( new Color( 246, 246, 246 ) );
      panel.setBorder( BorderFactory.createEmptyBorder( 10, 0, 0, 0 ) );
      panel.setComponentOrientation( ComponentOrientation.RIGHT_TO_LEFT );
      return panel;
   }
}
