package imagestudio.app.ui.style.theme;

import java.awt.Color;
import java.awt.Font;

/**
 * Colours and fonts of the studio's theme for device screens and forms.
 */
public class ThemeColors
{
   /** Behind the device screen, where the screen image does not cover. */
   public static final Color screenBackground = new Color( 0x3C3F41 );
   public static final Color LINK_COLOR = new Color( 0x0066CC );
   public static final Font TEXT_FONT = new Font( Font.SANS_SERIF, Font.PLAIN, 12 );
}
