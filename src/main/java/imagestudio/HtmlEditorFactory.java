package imagestudio;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * Swing helpers the studio's dialogs share: HTML panes, file choosers that remember their
 * folder, edit menus for text fields and window lookups.
 */
public class HtmlEditorFactory
{
   private static final Logger _log = Logger.getLogger( HtmlEditorFactory.class );

   /** The last folder of each file chooser, by the chooser's id. */
   private static final Map<String, File> lastDirectories = new ConcurrentHashMap<String, File>();

   /**
    * A read-only HTML pane that blends into its panel; links open in the browser.
    */
   public static JEditorPane createEditorPane()
   {
      JEditorPane pane = new JEditorPane( "text/html", "" );
      pane.setEditable( false );
      pane.setOpaque( false );
      pane.putClientProperty( JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE );
      pane.addHyperlinkListener( e -> {
         if ( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null )
         {
            try
            {
               Desktop.getDesktop().browse( e.getURL().toURI() );
            }
            catch ( Exception ex )
            {
               _log.warn( "Cannot open " + e.getURL(), ex );
            }
         }
      } );
      return pane;
   }

   public static JFileChooser createFileChooser( String id, String path, boolean save )
   {
      return createFileChooser( id, path, save, false, false );
   }

   /**
    * A file chooser that starts in the folder last used by the chooser of the same id, or else
    * in path.
    *
    * @param save whether the chooser picks a file to write
    * @param directories whether it picks folders instead of files
    * @param multiple whether several files can be picked
    */
   public static JFileChooser createFileChooser( final String id, String path, boolean save, boolean directories,
            boolean multiple )
   {
      File start = id == null ? null : lastDirectories.get( id );
      if ( start == null && path != null )
      {
         start = new File( path );
      }
      JFileChooser chooser = new JFileChooser( start );
      chooser.setDialogType( save ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG );
      chooser.setFileSelectionMode( directories ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY );
      chooser.setMultiSelectionEnabled( multiple );
      if ( id != null )
      {
         chooser.addPropertyChangeListener( JFileChooser.DIRECTORY_CHANGED_PROPERTY, e -> {
            if ( e.getNewValue() instanceof File )
            {
               lastDirectories.put( id, (File) e.getNewValue() );
            }
         } );
      }
      return chooser;
   }

   /**
    * Gives each text component a Cut / Copy / Paste / Select All popup menu.
    */
   public static void installEditSupport( JTextComponent[] components )
   {
      for ( JTextComponent component : components )
      {
         JPopupMenu menu = new JPopupMenu();
         menu.add( menuItem( new DefaultEditorKit.CutAction(), "Cut" ) );
         menu.add( menuItem( new DefaultEditorKit.CopyAction(), "Copy" ) );
         menu.add( menuItem( new DefaultEditorKit.PasteAction(), "Paste" ) );
         menu.addSeparator();
         menu.add( menuItem( component.getActionMap().get( DefaultEditorKit.selectAllAction ), "Select All" ) );
         component.setComponentPopupMenu( menu );
      }
   }

   private static JMenuItem menuItem( javax.swing.Action action, String text )
   {
      JMenuItem item = new JMenuItem( action );
      item.setText( text );
      return item;
   }

   /**
    * The window that holds the component; with no component, the shared root frame.
    */
   public static Window findWindow( Component component )
   {
      if ( component == null )
      {
         return JOptionPane.getRootFrame();
      }
      return component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor( component );
   }

   /** Whether the component is the container or lies inside it. */
   public static boolean isInside( Component component, Component container )
   {
      return component != null && container != null && SwingUtilities.isDescendingFrom( component, container );
   }

   /**
    * Called before a file is handed to the desktop to open. The studio kept editor state to
    * prepare here; this program keeps none, so there is nothing to do.
    */
   public static void init()
   {
   }

   /** See init(). */
   public static void initialize()
   {
   }

   /**
    * Called after a file is written and before the desktop opens it. The file's writer is
    * already closed, so nothing is pending.
    */
   public static void flushChanges()
   {
   }
}
