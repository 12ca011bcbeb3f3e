package imagestudio.scriptbuilder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;

import imagestudio.actions.ActionTracker;

/**
 * Copies an image to the system clipboard.
 */
public class CopyImageAction extends ActionTracker
{
   private static final long serialVersionUID = 1L;

   private final Image image;

   public CopyImageAction( Image image )
   {
      super( "Copy", null );
      this.image = image;
   }

   @Override
   public void act( ActionEvent evt )
   {
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents( new Transferable()
      {
         @Override
         public DataFlavor[] getTransferDataFlavors()
         {
            return new DataFlavor[] { DataFlavor.imageFlavor };
         }

         @Override
         public boolean isDataFlavorSupported( DataFlavor flavor )
         {
            return DataFlavor.imageFlavor.equals( flavor );
         }

         @Override
         public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException
         {
            if ( !isDataFlavorSupported( flavor ) ) {
               throw new UnsupportedFlavorException( flavor );
            }
            return image;
         }
      }, null );
   }
}
