package imagestudio.app.components;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * Prepares components for the studio's panels: see-through, with the panels' spacing.
 */
public final class ComponentFactory
{
   private ComponentFactory()
   {
   }

   public static JComponent createComponent( JComponent component )
   {
      component.setOpaque( false );
      component.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 2, 0, 2, 0 ), component.getBorder() ) );
      return component;
   }
}
