package imagestudio.scriptbuilder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Paints over a panel after its content: a disabled panel is washed out with translucent white.
 */
public class PanelPainter
{
   private static final PanelPainter instance = new PanelPainter();
   private static final Color DISABLED_WASH = new Color( 255, 255, 255, 128 );

   private PanelPainter()
   {
   }

   public static PanelPainter getInstance()
   {
      return instance;
   }

   public void paint( Graphics g, boolean enabled )
   {
      if ( enabled ) {
         return;
      }
      Rectangle clip = g.getClipBounds();
      if ( clip != null ) {
         Color old = g.getColor();
         g.setColor( DISABLED_WASH );
         g.fillRect( clip.x, clip.y, clip.width, clip.height );
         g.setColor( old );
      }
   }
}
