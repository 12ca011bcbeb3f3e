package imagestudio.lnf;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Colours and borders of the current look and feel that the studio's panels share.
 */
public class LookAndFeelSupport
{
   private static final LookAndFeelSupport instance = new LookAndFeelSupport();

   public static LookAndFeelSupport getInstance()
   {
      return instance;
   }

   private static Color color( String key, Color fallback )
   {
      Color c = UIManager.getColor( key );
      return c == null ? fallback : c;
   }

   /** The colour of separating lines. */
   public Color getLineColor()
   {
      return color( "Separator.foreground", Color.GRAY );
   }

   /** A two-pixel line in the line colour, around a panel that stands out. */
   public Border getBoldLineBorder()
   {
      return BorderFactory.createLineBorder( getLineColor(), 2 );
   }

   /** The secondary text colour, for prompts and hints. */
   public Color getForegroundColor()
   {
      return color( "textInactiveText", Color.GRAY );
   }
}
