package imagestudio;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The rectangle the user draws on a device scene to select a region. A press outside the box
 * starts a new box, a press inside moves it, and a press near its lower-right corner resizes it.
 * The drag and release calls return true when the box changed and the owner must repaint.
 */
public class SelectionBox
{
   private static final int HANDLE = 6;

   private final Component owner;

   private Point offset = new Point( 0, 0 );

   private Rectangle box = null;

   private SelectionState state = SelectionState.NONE;

   private Point anchor = null;

   private Point grab = null;

   private Dimension maxSize = null;

   public SelectionBox( Component owner )
   {
      this.owner = owner;
   }

   public void setOffset( Point offset )
   {
      this.offset = offset;
   }

   public SelectionState getState()
   {
      return state;
   }

   public void reset()
   {
      box = null;
      anchor = null;
      grab = null;
      state = SelectionState.NONE;
   }

   public boolean contains( Point p )
   {
      return box != null && box.contains( p.x - offset.x, p.y - offset.y );
   }

   /** Caps the size of the box; a larger box is shrunk at once. */
   public void resize( int maxWidth, int maxHeight )
   {
      maxSize = new Dimension( maxWidth, maxHeight );
      if ( box != null )
      {
         box.width = Math.min( box.width, maxWidth );
         box.height = Math.min( box.height, maxHeight );
      }
   }

   private boolean nearCorner( Point p )
   {
      return box != null && Math.abs( p.x - ( box.x + box.width ) ) <= HANDLE
            && Math.abs( p.y - ( box.y + box.height ) ) <= HANDLE;
   }

   public boolean drag( Point screenPoint )
   {
      Point p = new Point( screenPoint.x - offset.x, screenPoint.y - offset.y );
      if ( anchor == null && grab == null )
      {
         if ( nearCorner( p ) )
         {
            state = SelectionState.RESIZING;
            anchor = new Point( box.x, box.y );
         }
         else if ( box != null && box.contains( p ) )
         {
            state = SelectionState.MOVING;
            grab = new Point( p.x - box.x, p.y - box.y );
         }
         else
         {
            state = SelectionState.INITIAL_DRAW;
            anchor = p;
            box = new Rectangle( p.x, p.y, 0, 0 );
         }
      }
      if ( state == SelectionState.MOVING )
      {
         box.setLocation( p.x - grab.x, p.y - grab.y );
      }
      else
      {
         box = new Rectangle( Math.min( anchor.x, p.x ), Math.min( anchor.y, p.y ), Math.abs( p.x - anchor.x ),
               Math.abs( p.y - anchor.y ) );
         if ( maxSize != null )
         {
            box.width = Math.min( box.width, maxSize.width );
            box.height = Math.min( box.height, maxSize.height );
         }
      }
      return true;
   }

   public boolean release( Point screenPoint )
   {
      if ( anchor == null && grab == null )
         return false;
      anchor = null;
      grab = null;
      if ( box != null && ( box.width == 0 || box.height == 0 ) )
         box = null;
      state = box == null ? SelectionState.NONE : SelectionState.SELECTED;
      return true;
   }

   /** Sets the owner's cursor for the spot under the mouse; true when it changed. */
   public boolean hover( Point screenPoint )
   {
      Point p = new Point( screenPoint.x - offset.x, screenPoint.y - offset.y );
      int type = nearCorner( p ) ? Cursor.SE_RESIZE_CURSOR
            : contains( screenPoint ) ? Cursor.MOVE_CURSOR : Cursor.DEFAULT_CURSOR;
      if ( owner.getCursor().getType() == type )
         return false;
      owner.setCursor( Cursor.getPredefinedCursor( type ) );
      return true;
   }

   public void paint( Graphics g, Point origin )
   {
      if ( box == null )
         return;
      int x = origin.x + offset.x + box.x;
      int y = origin.y + offset.y + box.y;
      g.setColor( Color.blue );
      g.drawRect( x, y, box.width, box.height );
      g.fillRect( x + box.width - HANDLE / 2, y + box.height - HANDLE / 2, HANDLE, HANDLE );
   }
}
