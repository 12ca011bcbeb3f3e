package imagestudio.app.ui.swing.icons;

import imagestudio.actions.ActionTracker;

import java.awt.Dimension;
import java.awt.Image;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

/**
 * Loads the studio's PNG icons from the class path (paths are given without the extension).
 */
public class IconLoader
{
   private static final Map<String, ImageIcon> cache = new ConcurrentHashMap<String, ImageIcon>();

   /**
    * @param cached whether the icon is kept for the next caller of the same path and size
    * @param hiDpi whether the double-size variant (path + "@2x") is preferred where it exists,
    *           drawn at the normal size
    * @param size the size to scale the icon to, or null for its own size
    */
   public static ImageIcon load( String path, boolean cached, boolean hiDpi, Dimension size )
   {
      String key = path + '|' + hiDpi + '|' + size;
      ImageIcon icon = cached ? cache.get( key ) : null;
      if ( icon != null )
      {
         return icon;
      }
      ImageIcon plain = ActionTracker.createImageIcon( path );
      icon = plain;
      if ( hiDpi )
      {
         ImageIcon big = ActionTracker.createImageIcon( path + "@2x" );
         if ( big.getImage() != null && plain.getImage() != null )
         {
            icon = scale( big, new Dimension( plain.getIconWidth(), plain.getIconHeight() ) );
         }
      }
      if ( size != null && icon.getImage() != null )
      {
         icon = scale( icon, size );
      }
      if ( cached )
      {
         cache.put( key, icon );
      }
      return icon;
   }

   private static ImageIcon scale( ImageIcon icon, Dimension size )
   {
      return new ImageIcon( icon.getImage().getScaledInstance( size.width, size.height, Image.SCALE_SMOOTH ) );
   }
}
