package imagestudio.app.controller;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import com.torlelin.utils.MessageBundle;

/**
 * Stand-in for the studio's top-level controller: it holds the main frame that dialogs are
 * owned by and placed against. The studio's windows themselves are not part of this program, so
 * the frame is a plain hidden frame, made on first use. Without a display (the headless agent)
 * there is no frame and getFrame() returns null, as its callers check.
 */
public class ApplicationController
{
   private static final ApplicationController instance = new ApplicationController();

   private MainFrame frame;

   private ApplicationController()
   {
   }

   public static ApplicationController getInstance()
   {
      return instance;
   }

   /** The main frame, or null when there is no display. */
   public synchronized MainFrame getFrame()
   {
      if ( frame == null && !GraphicsEnvironment.isHeadless() )
      {
         frame = new MainFrame();
      }
      return frame;
   }

   /** The main frame's view (its tabs), or null when there is no display. */
   public Component getView()
   {
      MainFrame f = getFrame();
      return f == null ? null : f.tabs;
   }

   /** The applications changed: the view is repainted so that it shows them anew. */
   public void notifyApplicationChanged()
   {
      final Component view = getView();
      if ( view != null )
      {
         SwingUtilities.invokeLater( () -> {
            view.revalidate();
            view.repaint();
         } );
      }
   }

   /**
    * Opens the application manager dialog over the main frame, without waiting for it. Throws
    * HeadlessException when there is no display.
    */
   public void showUFTDialog()
   {
      final JDialog dialog = new JDialog( getFrame(), MessageBundle.getString( "appManager.Dialog.title" ) );
      dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
      dialog.setSize( 480, 360 );
      dialog.setLocationRelativeTo( getFrame() );
      SwingUtilities.invokeLater( () -> dialog.setVisible( true ) );
   }

   /**
    * The studio's main frame: its content is a tabbed view, one of whose tabs is the scene.
    */
   public static class MainFrame extends JFrame
   {
      private static final long serialVersionUID = 1L;
      private static final String SCENE_TAB = "Scene";

      final JTabbedPane tabs = new JTabbedPane();

      MainFrame()
      {
         setContentPane( tabs );
      }

      /** Brings the scene tab to the front, if the view has one. */
      public void setSceneTabActive()
      {
         int index = tabs.indexOfTab( SCENE_TAB );
         if ( index >= 0 )
         {
            tabs.setSelectedIndex( index );
         }
      }
   }
}
