// Stand-in for the licence library's licence file (library not served). Holds the entries of a
// licence file read as java.util.Properties; licence properties are the entries named
// "property_<name>". Nothing here checks or grants anything: see Validator.
package net.padlocksoftware.license;

import java.util.Properties;

public class License {
   private static final String PREFIX = "property_";

   private final Properties entries;

   License( Properties entries ) {
      this.entries = entries;
   }

   public String getProperty( String name ) {
      return entries.getProperty( PREFIX + name );
   }

   public Properties getLicenseProperties() {
      Properties result = new Properties();
      for ( String key : entries.stringPropertyNames() ) {
         if ( key.startsWith( PREFIX ) )
            result.setProperty( key.substring( PREFIX.length() ), entries.getProperty( key ) );
      }
      return result;
   }

   public String getLicenseSignatureString() {
      return entries.getProperty( "signature" );
   }

   String getEntry( String key ) {
      return entries.getProperty( key );
   }
}
