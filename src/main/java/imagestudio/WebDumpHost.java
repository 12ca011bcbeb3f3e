package imagestudio;

import java.awt.Component;

/**
 * The progress window shown while the web content of a native view is dumped. It can be cancelled.
 */
public class WebDumpHost extends MainWindow implements DisposableWindow
{
   private static final long serialVersionUID = 1L;

   public WebDumpHost( Component owner )
   {
      super( owner, false, true );
   }
}
