package imagestudio.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JFileChooser;

import imagestudio.HtmlEditorFactory;
import imagestudio.MessageDialog;
import imagestudio.app.controller.ApplicationController;

/**
 * Saves a copy of a file where the user chooses; the extension is added when the chosen name lacks
 * it.
 */
public class SaveFileAction extends ActionTracker
{
   private static final long serialVersionUID = 1L;

   private final String extension;
   private final File file;

   public SaveFileAction( String name, String iconName, String extension, File file )
   {
      super( name, iconName );
      this.extension = extension;
      this.file = file;
   }

   @Override
   public void act( ActionEvent evt )
   {
      JFileChooser chooser = HtmlEditorFactory.createFileChooser( "save." + extension, null, true );
      chooser.setSelectedFile( new File( file.getName() ) );
      if ( chooser.showSaveDialog( ApplicationController.getInstance().getFrame() ) != JFileChooser.APPROVE_OPTION ) {
         return;
      }
      File target = chooser.getSelectedFile();
      if ( extension != null && !target.getName().toLowerCase().endsWith( "." + extension.toLowerCase() ) ) {
         target = new File( target.getParentFile(), target.getName() + "." + extension );
      }
      try {
         Files.copy( file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
      } catch ( IOException e ) {
         MessageDialog.showError( "Failed to save " + target + ": " + e.getMessage(), String.valueOf( getValue( NAME ) ) );
      }
   }
}
