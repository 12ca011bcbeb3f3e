package imagestudio;

import java.awt.Component;

/**
 * A progress window over a device window. It can be cancelled.
 */
public class ProgressFrame extends MainWindow
{
   private static final long serialVersionUID = 1L;

   public ProgressFrame( Component owner )
   {
      super( owner, false, true );
   }
}
