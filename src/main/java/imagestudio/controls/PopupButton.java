package imagestudio.controls;

import imagestudio.selection.SelectionHandler;

import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * A toolbar button with a list of the latest items (such as recently opened files). A click runs
 * the default action; a right click pops up the latest items, and picking one tells the popup
 * listeners. The list is kept in a file, one item a line, and each item is rebuilt from its line
 * through the item type's String constructor.
 */
public class PopupButton<T> extends JButton
{
   private static final long serialVersionUID = 1L;
   private static final Logger _log = Logger.getLogger( PopupButton.class );

   private final Class<T> itemType;
   private final LatestList<T> latestList;
   private final List<SelectionHandler<T>> popupListeners = new CopyOnWriteArrayList<SelectionHandler<T>>();
   private ActionListener defaultActionListener;
   private File popupDataFile;

   public PopupButton( Icon icon, int maxItems, Class<T> itemType )
   {
      super( icon );
      this.itemType = itemType;
      this.latestList = new LatestList<T>( maxItems );
      addMouseListener( new MouseAdapter()
      {
         @Override
         public void mousePressed( MouseEvent e )
         {
            if ( isEnabled() && SwingUtilities.isRightMouseButton( e ) )
            {
               showPopup();
            }
         }
      } );
   }

   /** The latest items, the most recent first. */
   public static class LatestList<T>
   {
      private final int maxItems;
      private final List<T> items = new ArrayList<T>();

      LatestList( int maxItems )
      {
         this.maxItems = maxItems;
      }

      public synchronized List<T> getItems()
      {
         return new ArrayList<T>( items );
      }

      synchronized void add( T item )
      {
         items.remove( item );
         items.add( 0, item );
         while ( items.size() > maxItems )
         {
            items.remove( items.size() - 1 );
         }
      }

      synchronized void set( List<T> loaded )
      {
         items.clear();
         for ( T item : loaded )
         {
            if ( items.size() < maxItems && !items.contains( item ) )
            {
               items.add( item );
            }
         }
      }
   }

   public LatestList<T> getLatestList()
   {
      return latestList;
   }

   public void addPopupListener( SelectionHandler<T> listener )
   {
      popupListeners.add( listener );
   }

   /** The listener a plain click runs; it replaces the previous one. */
   public void setDefaultActionListener( ActionListener listener )
   {
      if ( defaultActionListener != null )
      {
         removeActionListener( defaultActionListener );
      }
      defaultActionListener = listener;
      if ( listener != null )
      {
         addActionListener( listener );
      }
   }

   /** Sets the file that keeps the latest items, and loads them from it. */
   public void setPopupDataFile( File file )
   {
      this.popupDataFile = file;
      List<T> loaded = new ArrayList<T>();
      if ( file != null && file.isFile() )
      {
         try
         {
            for ( String line : Files.readAllLines( file.toPath(), StandardCharsets.UTF_8 ) )
            {
               if ( !line.trim().isEmpty() )
               {
                  loaded.add( itemType.getConstructor( String.class ).newInstance( line.trim() ) );
               }
            }
         }
         catch ( Exception e )
         {
            _log.warn( "Cannot read the latest items from " + file, e );
         }
      }
      latestList.set( loaded );
   }

   /** Puts the item first in the latest list and saves the list. */
   public void addToList( T item )
   {
      latestList.add( item );
      save();
   }

   private void save()
   {
      if ( popupDataFile == null )
      {
         return;
      }
      List<String> lines = new ArrayList<String>();
      for ( T item : latestList.getItems() )
      {
         lines.add( item instanceof File ? ( (File) item ).getAbsolutePath() : String.valueOf( item ) );
      }
      try
      {
         File dir = popupDataFile.getParentFile();
         if ( dir != null )
         {
            dir.mkdirs();
         }
         Files.write( popupDataFile.toPath(), lines, StandardCharsets.UTF_8 );
      }
      catch ( IOException e )
      {
         _log.warn( "Cannot save the latest items to " + popupDataFile, e );
      }
   }

   private void showPopup()
   {
      List<T> items = latestList.getItems();
      if ( items.isEmpty() )
      {
         return;
      }
      JPopupMenu menu = new JPopupMenu();
      for ( final T item : items )
      {
         JMenuItem menuItem = new JMenuItem( item instanceof File ? ( (File) item ).getName() : String.valueOf( item ) );
         menuItem.setToolTipText( String.valueOf( item ) );
         menuItem.addActionListener( e -> {
            for ( SelectionHandler<T> listener : popupListeners )
            {
               listener.handleSelection( item );
            }
         } );
         menu.add( menuItem );
      }
      menu.show( this, 0, getHeight() );
   }
}
