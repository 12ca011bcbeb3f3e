package imagestudio.app.ui.laf.theme;

import imagestudio.app.ui.swing.icons.IconLoader;

import javax.swing.Icon;

/**
 * The theme's icons; see IconLoader.load for the flags.
 */
public class ThemeIcons
{
   public static Icon loadIcon( String path, boolean cached, boolean hiDpi )
   {
      return IconLoader.load( path, cached, hiDpi, null );
   }
}
