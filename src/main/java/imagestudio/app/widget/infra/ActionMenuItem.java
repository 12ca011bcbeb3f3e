package imagestudio.app.widget.infra;

import javax.swing.JMenu;

/**
 * A menu entry whose items are filled in when the user opens it.
 */
public class ActionMenuItem extends JMenu
{
   private static final long serialVersionUID = 1L;
}
