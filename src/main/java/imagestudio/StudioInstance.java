package imagestudio;

import com.torlelin.imagestudio.model.Scene;
import com.torlelin.imagestudio.model.SceneManager;

/**
 * The running studio as the agent sees it: the scene it shows (the scene manager's current
 * scene) and the dump sent to it for display. The active instance is made on first use.
 */
public class StudioInstance
{
   private static StudioInstance active;

   private volatile String displayedDump;

   private volatile String displayedDumpLabel;

   public static synchronized StudioInstance getActiveInstance()
   {
      if ( active == null )
         active = new StudioInstance();
      return active;
   }

   public Scene getScene()
   {
      return SceneManager.getInstance().getCurrentScene();
   }

   /**
    * Takes a dump to display with its label; refuses (false) an empty dump.
    */
   public boolean updateForDisplayingEridump( String rootElement, String label )
   {
      if ( rootElement == null || rootElement.trim().isEmpty() )
         return false;
      displayedDump = rootElement;
      displayedDumpLabel = label;
      return true;
   }

   public String getDisplayedDump()
   {
      return displayedDump;
   }

   public String getDisplayedDumpLabel()
   {
      return displayedDumpLabel;
   }
}
