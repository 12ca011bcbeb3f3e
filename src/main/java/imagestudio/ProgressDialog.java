package imagestudio;

import java.awt.Component;

import javax.swing.Action;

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

   public ProgressDialog( Component owner, boolean modal, Action cancelAction )
   {
      super( owner, modal, cancelAction );
   }
}
