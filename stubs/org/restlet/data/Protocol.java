/*
 * Stand-in for org.restlet.data.Protocol (Restlet framework, not served by Maven Central):
 * the name of a server protocol; only HTTP is served (see org.restlet.Component).
 */
package org.restlet.data;

public final class Protocol {
   public static final Protocol HTTP = new Protocol( "HTTP" );

   private final String name;

   public Protocol( String name ) {
      this.name = name;
   }

   @Override
   public String toString() {
      return name;
   }
}
