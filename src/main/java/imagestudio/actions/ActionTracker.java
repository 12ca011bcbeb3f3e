package imagestudio.actions;

import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Base of the studio's actions. Every action performed, and every plain listener that reports
 * through externalActionPerformed, is recorded in the log under its name and its source before
 * it runs; subclasses do their work in act.
 */
public abstract class ActionTracker extends AbstractAction
{
   private static final long serialVersionUID = 1L;

   protected static Logger _log = Logger.getLogger( ActionTracker.class );

   /**
    * @param name the caption of the action
    * @param iconName the name of the action's icon under /imagestudio/resources, which is also
    *           its action command
    */
   public ActionTracker( String name, String iconName )
   {
      super( name );
      putValue( Action.ACTION_COMMAND_KEY, iconName );
      if ( iconName != null )
      {
         ImageIcon icon = createImageIcon( "/imagestudio/resources/" + iconName );
         if ( icon.getImageLoadStatus() == MediaTracker.COMPLETE )
         {
            putValue( Action.SMALL_ICON, icon );
         }
      }
   }

   public abstract void act( ActionEvent evt );

   /** The caption of the action, which also names it in input and action maps. */
   public String getName()
   {
      return String.valueOf( getValue( Action.NAME ) );
   }

   public void actionPerformed( ActionEvent evt )
   {
      track( String.valueOf( getValue( Action.NAME ) ), evt == null ? this : evt.getSource() );
      act( evt );
   }

   /**
    * Records an action that a listener performs outside of an ActionTracker.
    */
   public static void externalActionPerformed( String name, Object source )
   {
      track( name, source );
   }

   private static void track( String name, Object source )
   {
      _log.info( "Action performed: " + name + " (" + ( source == null ? "unknown" : source.getClass().getName() ) + ")" );
   }

   /**
    * Loads a PNG icon from the class path; the path is given without its extension. A missing
    * resource gives an empty icon (its getImage() is null), so callers can always use the result.
    */
   public static ImageIcon createImageIcon( String path )
   {
      URL url = ActionTracker.class.getResource( path + ".png" );
      if ( url == null )
      {
         _log.debug( "Icon not found: " + path );
         return new ImageIcon();
      }
      return new ImageIcon( url );
   }
}
