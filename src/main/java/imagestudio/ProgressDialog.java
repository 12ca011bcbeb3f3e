package imagestudio;

import java.awt.Component;

/**
 * The progress window under the name some callers use; all of it is in MainWindow.
 */
public class ProgressDialog extends MainWindow
{
   private static final long serialVersionUID = 1L;

   public ProgressDialog( Component owner, boolean modal, boolean cancelable )
   {
      super( owner, modal, cancelable );
   }
}
