package imagestudio.actions;

import java.awt.event.ActionEvent;

import com.torlelin.image.ElementExtractor;
import com.torlelin.image.ExtractionScene;
import com.torlelin.image.SceneInjector;

/**
 * "Extract Element" on a device scene: runs the element extractor over the scene that the
 * injector currently shows.
 */
public class ExtractElementAction extends ActionTracker
{
   private static final long serialVersionUID = 1L;

   private final SceneInjector injector;

   public ExtractElementAction( SceneInjector injector )
   {
      super( "Extract Element", null );
      this.injector = injector;
   }

   @Override
   public void act( ActionEvent evt )
   {
      new ElementExtractor( new ExtractionScene( injector ) ).extract();
   }
}
