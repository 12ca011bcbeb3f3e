package imagestudio;

import java.awt.Cursor;
import java.awt.font.TextAttribute;
import java.util.Collections;

import javax.swing.JButton;

import imagestudio.app.ui.style.theme.ThemeColors;

/**
 * A button drawn as a hyperlink: underlined blue text with no frame.
 */
public class LinkButton extends JButton
{
   private static final long serialVersionUID = 1L;

   public LinkButton()
   {
      setBorderPainted( false );
      setContentAreaFilled( false );
      setFocusPainted( false );
      setOpaque( false );
      setForeground( ThemeColors.LINK_COLOR );
      setFont( getFont().deriveFont( Collections.singletonMap( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON ) ) );
      setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
   }
}
