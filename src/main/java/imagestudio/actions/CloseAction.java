package imagestudio.actions;

import imagestudio.MessageDialog;
import imagestudio.app.controller.ApplicationController;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Quits the program. Unless the close is unattended (asked for by a dialog or by the agent), the
 * user confirms first.
 */
public class CloseAction extends ActionTracker
{
   private static final long serialVersionUID = 1L;
   private static CloseAction instance;

   private volatile boolean unattended = false;

   public static synchronized CloseAction getInstance()
   {
      if ( instance == null )
      {
         instance = new CloseAction();
      }
      return instance;
   }

   private CloseAction()
   {
      super( "Exit", "ExitAction.24" );
      putValue( SHORT_DESCRIPTION, "Exit" );
   }

   /** An unattended close quits without asking. */
   public void setUnatendent( boolean unattended )
   {
      this.unattended = unattended;
   }

   @Override
   public void act( ActionEvent evt )
   {
      if ( !unattended && MessageDialog.confirm( "Do you want to exit?", "Exit", JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION )
      {
         return;
      }
      _log.info( "Exiting" );
      Frame frame = ApplicationController.getInstance().getFrame();
      if ( frame != null )
      {
         frame.dispose();
      }
      System.exit( 0 );
   }
}
