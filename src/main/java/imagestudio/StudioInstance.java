package imagestudio;

import com.torlelin.imagestudio.model.Scene;
import com.torlelin.imagestudio.model.SceneManager;

/**
 * The running studio as the agent sees it: the scene it shows (the scene manager's current
 * scene). The active instance is made on first use.
 */
public class StudioInstance
{
   private static StudioInstance active;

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
    * Accepts a dump sent for display (no view shows it); refuses (false) an empty dump.
    */
   public boolean updateForDisplayingEridump( String rootElement, String label )
   {
      if ( rootElement == null || rootElement.trim().isEmpty() )
         return false;
      return true;
   }
}
