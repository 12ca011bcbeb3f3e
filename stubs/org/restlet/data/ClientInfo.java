/*
 * Stand-in for org.restlet.data.ClientInfo (Restlet framework, not served by Maven Central):
 * what the client of a request told about itself (address, accepted encodings).
 */
package org.restlet.data;

import java.util.ArrayList;
import java.util.List;

public final class ClientInfo {
   private final List<Preference<Encoding>> acceptedEncodings = new ArrayList<Preference<Encoding>>();
   private String address;

   public List<Preference<Encoding>> getAcceptedEncodings() {
      return acceptedEncodings;
   }

   public String getAddress() {
      return address;
   }

   public void setAddress( String address ) {
      this.address = address;
   }

   /** Reads an Accept-Encoding header value such as "gzip;q=1.0, identity" (qualities are not kept). */
   public void parseAcceptEncoding( String header ) {
      if( header == null ) {
         return;
      }
      for( String item : header.split( "," ) ) {
         String name = item.split( ";" )[0];
         if( !name.trim().isEmpty() ) {
            acceptedEncodings.add( new Preference<Encoding>( Encoding.valueOf( name ) ) );
         }
      }
   }
}
