package imagestudio.app.ui.laf.theme;

import java.awt.Color;

/**
 * Colours of the studio's theme for toolbars and tables.
 */
public class ThemeColors
{
   public static final Color BACKGROUND = new Color( 0xF2F2F2 );
   public static final Color tableBackground = Color.WHITE;
}
