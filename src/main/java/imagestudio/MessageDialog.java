package imagestudio;

import imagestudio.app.controller.ApplicationController;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * The studio's message boxes, shown over the main frame. Without a display (the headless agent)
 * nothing is shown: messages go to the log and a question is answered as if the box were closed.
 */
public class MessageDialog
{
   private static final Logger _log = Logger.getLogger( MessageDialog.class );
   private static final String DEFAULT_TITLE = "Message";

   public static void showMessage( String message )
   {
      show( message, DEFAULT_TITLE, JOptionPane.INFORMATION_MESSAGE );
   }

   public static void showMessage( String message, String title )
   {
      show( message, title, JOptionPane.INFORMATION_MESSAGE );
   }

   public static void show( String message, String title )
   {
      show( message, title, JOptionPane.INFORMATION_MESSAGE );
   }

   public static void showInfo( String message )
   {
      show( message, "Information", JOptionPane.INFORMATION_MESSAGE );
   }

   public static void showError( String message, String title )
   {
      show( message, title, JOptionPane.ERROR_MESSAGE );
   }

   public static void reportError( String message, String title )
   {
      _log.error( title + ": " + message );
      show( message, title, JOptionPane.ERROR_MESSAGE );
   }

   /**
    * Asks a question; optionType is a JOptionPane option type (0 yes/no, 1 yes/no/cancel).
    *
    * @return the JOptionPane answer: 0 yes, 1 no, 2 cancel, -1 closed (also without a display)
    */
   public static int confirm( String message, String title, int optionType )
   {
      if ( GraphicsEnvironment.isHeadless() )
      {
         _log.info( title + ": " + message + " (no display, not confirmed)" );
         return JOptionPane.CLOSED_OPTION;
      }
      return JOptionPane.showConfirmDialog( ApplicationController.getInstance().getFrame(), message, title, optionType );
   }

   private static void show( String message, String title, int type )
   {
      if ( GraphicsEnvironment.isHeadless() )
      {
         _log.info( title + ": " + message );
         return;
      }
      JOptionPane.showMessageDialog( ApplicationController.getInstance().getFrame(), message, title, type );
   }
}
