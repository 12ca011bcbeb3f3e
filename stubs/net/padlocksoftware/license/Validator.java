// Stand-in for the licence library's signature validator (library not served). It never accepts
// a licence: validate() always reports Invalid. getTimeRemaining reads the file's
// "expirationDate" entry (milliseconds since the epoch), -1 when there is none.
package net.padlocksoftware.license;

import java.util.Date;

public class Validator {
   private final License license;

   public Validator( License license, String publicKey, String[] hashes ) {
      this.license = license;
   }

   public LicenseStatus validate() {
      return LicenseStatus.Invalid;
   }

   public long getTimeRemaining( Date now ) {
      String expiration = license == null ? null : license.getEntry( "expirationDate" );
      if ( expiration == null )
         return -1;
      return Long.parseLong( expiration.trim() ) - now.getTime();
   }
}
