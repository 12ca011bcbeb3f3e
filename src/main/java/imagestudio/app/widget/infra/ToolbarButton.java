package imagestudio.app.widget.infra;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A flat toolbar button: no focus, and its border shows only while the mouse is over it.
 */
public class ToolbarButton extends JButton
{
   private static final long serialVersionUID = 1L;

   public ToolbarButton()
   {
      this( null );
   }

   public ToolbarButton( Icon icon )
   {
      super( icon );
      setFocusable( false );
      setRolloverEnabled( true );
      setBorderPainted( false );
      setContentAreaFilled( false );
      getModel().addChangeListener( e -> setBorderPainted( getModel().isRollover() && isEnabled() ) );
   }
}
