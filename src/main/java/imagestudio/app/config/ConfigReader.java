package imagestudio.app.config;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import com.torlelin.device.instrumentation.ios.IosInstrumentation;

/**
 * Extracts an application's language files: each "xx.lproj" of the application's .app folder
 * becomes "xx.properties" in the target directory. Returns language to file path.
 */
public final class ConfigReader
{
   private ConfigReader()
   {
   }

   /**
    * @param targetDir the directory the language files are written to
    * @param application the application's folder (or a folder holding its .app)
    * @param overwrite whether existing language files are written again
    * @return the language files in the target directory; null when the application is not found
    */
   public static Map<String, String> read( String targetDir, String application, boolean overwrite )
   {
      File appFolder = IosInstrumentation.findAppFolder( new File( application ) );
      if ( appFolder == null )
         return null;
      File dir = new File( targetDir );
      dir.mkdirs();
      File[] existing = dir.listFiles( ( d, n ) -> n.endsWith( ".properties" ) );
      if ( overwrite || existing == null || existing.length == 0 )
         IosInstrumentation.writeLocalizedProperties( appFolder, dir, true );
      Map<String, String> files = new TreeMap<String, String>();
      File[] written = dir.listFiles( ( d, n ) -> n.endsWith( ".properties" ) );
      if ( written != null )
      {
         for ( File f : written )
            files.put( f.getName().substring( 0, f.getName().length() - ".properties".length() ), f.getAbsolutePath() );
      }
      return files;
   }
}
