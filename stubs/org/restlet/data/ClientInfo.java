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

   /** Reads an Accept-Encoding header value such as "gzip;q=1.0, identity". */
   public void parseAcceptEncoding( String header ) {
      if( header == null ) {
         return;
      }
      for( String item : header.split( "," ) ) {
         String[] parts = item.split( ";" );
         if( parts[0].trim().isEmpty() ) {
            continue;
         }
         float q = 1F;
         for( int i = 1; i < parts.length; i++ ) {
            String p = parts[i].trim();
            if( p.startsWith( "q=" ) ) {
               try {
                  q = Float.parseFloat( p.substring( 2 ) );
               } catch( NumberFormatException e ) {
                  q = 0F;
               }
            }
         }
         acceptedEncodings.add( new Preference<Encoding>( Encoding.valueOf( parts[0] ), q ) );
      }
   }
}
