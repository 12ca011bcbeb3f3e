/*
 * Stand-in for org.restlet.data.Protocol (Restlet framework, not served by Maven Central):
 * the name of a server protocol; only HTTP is served (see org.restlet.Component).
 */
package org.restlet.data;

public final class Protocol {
   public static final Protocol HTTP = new Protocol( "HTTP", "http" );

   private final String name;
   private final String scheme;

   public Protocol( String name, String scheme ) {
      this.name = name;
      this.scheme = scheme;
   }

   public String getName() {
      return name;
   }

   public String getSchemeName() {
      return scheme;
   }

   @Override
   public String toString() {
      return name;
   }
}
