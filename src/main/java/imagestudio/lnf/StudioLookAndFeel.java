package imagestudio.lnf;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.util.Map;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.apache.log4j.Logger;

/**
 * The studio's look and feel. Creating it applies it, unless it is already in use, and picks up
 * the desktop's text rendering hints for LookAndFeelHints.
 */
public class StudioLookAndFeel extends MetalLookAndFeel
{
   private static final Logger _log = Logger.getLogger( StudioLookAndFeel.class );

   public StudioLookAndFeel()
   {
      if ( GraphicsEnvironment.isHeadless() || UIManager.getLookAndFeel() instanceof StudioLookAndFeel )
      {
         return;
      }
      try
      {
         UIManager.setLookAndFeel( this );
      }
      catch ( UnsupportedLookAndFeelException e )
      {
         _log.warn( "Cannot apply the studio look and feel", e );
      }
      LookAndFeelHints.renderingHints = (Map<?, ?>) Toolkit.getDefaultToolkit().getDesktopProperty( "awt.font.desktophints" );
   }

   @Override
   public String getName()
   {
      return "Studio";
   }

   @Override
   public String getID()
   {
      return "Studio";
   }
}
