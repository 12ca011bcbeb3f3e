package imagestudio.app.form;

import java.awt.Component;

import javax.swing.JComponent;

import imagestudio.app.gui.AbstractArrayResource;

/**
 * Makes the items of a form.
 */
public final class FormItems
{
   private FormItems()
   {
   }

   /** A row with the name on the left of the component; with no name, the component alone. */
   public static JComponent createItem( String name, Component component )
   {
      return AbstractArrayResource.createLabeledRow( name, component );
   }
}
