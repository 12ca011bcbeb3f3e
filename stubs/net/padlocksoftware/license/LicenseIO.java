// Stand-in for the licence library's reader (library not served): parses the text of a licence
// file as java.util.Properties. Reading a file accepts nothing: see Validator.
package net.padlocksoftware.license;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class LicenseIO {
   public static License importLicense( String text ) throws IOException {
      Properties entries = new Properties();
      entries.load( new StringReader( text ) );
      return new License( entries );
   }
}
