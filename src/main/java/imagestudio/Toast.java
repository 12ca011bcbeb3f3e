package imagestudio;

import imagestudio.app.controller.ApplicationController;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

import com.torlelin.image.ToastLength;

/**
 * A short message that shows near the bottom of the screen for a while and goes away by itself.
 * Without a display the message goes to the log.
 */
public class Toast
{
   private static final Logger _log = Logger.getLogger( Toast.class );

   private final String message;
   private final ToastLength length;

   private Toast( String message, ToastLength length )
   {
      this.message = message;
      this.length = length;
   }

   public static Toast makeToast( String message, ToastLength length )
   {
      return new Toast( message, length );
   }

   /** Shows the toast; callable from any thread. */
   public void display()
   {
      if ( GraphicsEnvironment.isHeadless() )
      {
         _log.info( message );
         return;
      }
      SwingUtilities.invokeLater( this::show );
   }

   private void show()
   {
      Window owner = ApplicationController.getInstance().getFrame();
      final JWindow window = new JWindow( owner );
      JLabel label = new JLabel( message );
      label.setOpaque( true );
      label.setBackground( new Color( 50, 50, 50 ) );
      label.setForeground( Color.WHITE );
      label.setBorder( BorderFactory.createEmptyBorder( 10, 16, 10, 16 ) );
      window.getContentPane().add( label );
      window.pack();
      window.setFocusableWindowState( false );
      Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
      window.setLocation( screen.x + ( screen.width - window.getWidth() ) / 2,
               screen.y + screen.height - window.getHeight() - 60 );
      window.setAlwaysOnTop( true );
      window.setVisible( true );
      Timer timer = new Timer( (int) length.getLength(), e -> window.dispose() );
      timer.setRepeats( false );
      timer.start();
   }
}
