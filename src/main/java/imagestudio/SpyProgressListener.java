package imagestudio;

import java.awt.Component;

/**
 * The progress window of the object spy while it dumps the screen. It can be cancelled.
 */
public class SpyProgressListener extends MainWindow
{
   private static final long serialVersionUID = 1L;

   public SpyProgressListener( Component owner )
   {
      super( owner, false, true );
   }
}
