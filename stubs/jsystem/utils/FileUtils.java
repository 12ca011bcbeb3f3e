// Stand-in for the jsystem file helpers (library not served): the members the code calls,
// done with the JDK and commons-io.
package jsystem.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

public class FileUtils {

   /** Hex MD5 of the file's content. */
   public static String getMD5( File file ) throws Exception {
      MessageDigest digest = MessageDigest.getInstance( "MD5" );
      try ( InputStream in = Files.newInputStream( file.toPath() ) ) {
         byte[] buf = new byte[8192];
         int n;
         while ( ( n = in.read( buf ) ) > 0 )
            digest.update( buf, 0, n );
      }
      return Hex.encodeHexString( digest.digest() );
   }

   /** Copies the content of src into dest, recursively. */
   public static void copyDirectory( File src, File dest ) throws IOException {
      org.apache.commons.io.FileUtils.copyDirectory( src, dest );
   }

   /** Deletes the file or directory tree; failures are ignored. */
   public static void deltree( File file ) {
      org.apache.commons.io.FileUtils.deleteQuietly( file );
   }

   /** Appends text to the file, creating it when missing; failures are ignored. */
   public static void append( String fileName, String text ) {
      try {
         org.apache.commons.io.FileUtils.writeStringToFile( new File( fileName ), text, StandardCharsets.UTF_8, true );
      } catch ( IOException ignored ) {
      }
   }
}
