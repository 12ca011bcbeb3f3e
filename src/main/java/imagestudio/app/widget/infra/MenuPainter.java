package imagestudio.app.widget.infra;

import imagestudio.lnf.LookAndFeelHints;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Prepares the graphics of custom-painted menus, so that their text is drawn like the rest.
 */
public class MenuPainter
{
   public static void prepareGraphics( Graphics g )
   {
      if ( !( g instanceof Graphics2D ) )
      {
         return;
      }
      Graphics2D g2 = (Graphics2D) g;
      if ( LookAndFeelHints.renderingHints != null )
      {
         g2.addRenderingHints( LookAndFeelHints.renderingHints );
      }
      else
      {
         g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
      }
   }
}
