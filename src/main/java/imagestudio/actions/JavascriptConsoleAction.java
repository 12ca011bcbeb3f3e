package imagestudio.actions;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.WebElementNode;

/**
 * The JavaScript console: asks for a script and runs it in the device's web view, showing the
 * result, until the user cancels. A selected web element is named in the prompt.
 */
public class JavascriptConsoleAction extends ActionTracker
{
   private static final long serialVersionUID = 1L;

   private static final long SCRIPT_TIMEOUT = 10000;

   private static JavascriptConsoleAction instance;

   private JavascriptConsoleAction()
   {
      super( "Javascript Console", null );
   }

   public static synchronized JavascriptConsoleAction getInstance()
   {
      if ( instance == null )
         instance = new JavascriptConsoleAction();
      return instance;
   }

   @Override
   public void act( ActionEvent evt )
   {
   }

   public void act( ActionEvent evt, AbstractDevice device, WebElementNode selected )
   {
      actionPerformed( evt );
      if ( device == null )
         return;
      String prompt = selected == null ? "Script:" : "Script (selected: " + selected + "):";
      String script = JOptionPane.showInputDialog( null, prompt, "Javascript Console", JOptionPane.PLAIN_MESSAGE );
      while ( script != null && !script.trim().isEmpty() )
      {
         String result = device.runJavaScriptOnWebView( null, 0, script, SCRIPT_TIMEOUT );
         script = JOptionPane.showInputDialog( null, "Result: " + result + "\n" + prompt, script );
      }
   }
}
