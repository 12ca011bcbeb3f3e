package imagestudio.panels;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.JFileChooser;

import com.torlelin.device.AbstractDevice;
import com.torlelin.utils.ReporterFacade;

import imagestudio.MainWindow;
import imagestudio.app.controller.ApplicationController;

/**
 * What the device windows' log button does: ask for a folder, copy the device's log file there
 * and open the folder.
 */
public final class PanelHelper
{
   private PanelHelper()
   {
   }

   /** Asks the user for the folder to save the device's log in; null when cancelled. */
   public static String createLogPath( AbstractDevice device )
   {
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogTitle( "Save the log of " + device.getDeviceName() );
      chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
      if ( chooser.showSaveDialog( ApplicationController.getInstance().getFrame() ) != JFileChooser.APPROVE_OPTION ) {
         return null;
      }
      return chooser.getSelectedFile().getAbsolutePath();
   }

   /** A shown, indeterminate progress window; the caller disposes it when done. */
   public static MainWindow createProgressDialog()
   {
      MainWindow dialog = new MainWindow( ApplicationController.getInstance().getFrame(), false, false );
      dialog.setTitle( "Device Log" );
      dialog.setIndeterminate( true );
      dialog.setVisible( true );
      return dialog;
   }

   /** The file that holds the device's log. */
   public static String createLogFileName( AbstractDevice device ) throws IOException
   {
      String logPath = device.getLogPath();
      if ( logPath == null || !new File( logPath ).isFile() ) {
         throw new IOException( "No log is kept for the device " + device.getDeviceName() );
      }
      return logPath;
   }

   /** Copies the log file into the folder. */
   public static void saveLog( String folder, String logFile ) throws IOException
   {
      Path source = new File( logFile ).toPath();
      Files.copy( source, new File( folder ).toPath().resolve( source.getFileName() ), StandardCopyOption.REPLACE_EXISTING );
   }

   public static void openFileExplorer( String folder ) throws IOException
   {
      if ( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported( Desktop.Action.OPEN ) ) {
         Desktop.getDesktop().open( new File( folder ) );
      }
   }

   public static void reportError( Exception e )
   {
      ReporterFacade.reportError( e.getMessage(), "Device Log" );
   }
}
