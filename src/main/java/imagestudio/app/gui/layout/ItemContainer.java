package imagestudio.app.gui.layout;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * A panel that stacks its items from top to bottom.
 */
public class ItemContainer extends JPanel
{
   private static final long serialVersionUID = 1L;

   public ItemContainer()
   {
      setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
   }

   public void addToContainer( Component item )
   {
      add( item );
      revalidate();
   }

   public void clearAllItems()
   {
      removeAll();
      revalidate();
      repaint();
   }
}
