package imagestudio;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.font.TextAttribute;
import java.util.Collections;

import javax.swing.JButton;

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
      setForeground( new Color( 0, 102, 204 ) );
      setFont( getFont().deriveFont( Collections.singletonMap( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON ) ) );
      setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
   }
}
