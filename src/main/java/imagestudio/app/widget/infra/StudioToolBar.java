package imagestudio.app.widget.infra;

import javax.swing.JToolBar;

/**
 * The studio's toolbars: fixed in place, with rollover buttons.
 */
public class StudioToolBar extends JToolBar
{
   private static final long serialVersionUID = 1L;

   public StudioToolBar()
   {
      setFloatable( false );
      setRollover( true );
   }
}
