/*
 * Stand-in for org.restlet.data.Reference (Restlet framework, not served by Maven Central):
 * the URI of a request, split into path and query, with the part left after routing.
 */
package org.restlet.data;

import java.net.URI;

public final class Reference {
   private final URI uri;
   private String baseRef = "";

   public Reference( URI uri ) {
      this.uri = uri;
   }

   public String getPath() {
      return uri.getPath();
   }

   /** The path (and query) after the part consumed by the routes passed so far. */
   public String getRemainingPart( boolean withQuery ) {
      String p = uri.getRawPath() == null ? "" : uri.getRawPath();
      String rest = p.startsWith( baseRef ) ? p.substring( baseRef.length() ) : p;
      if( withQuery && uri.getRawQuery() != null ) {
         rest += "?" + uri.getRawQuery();
      }
      return rest;
   }

   public String getBaseRef() {
      return baseRef;
   }

   public void setBaseRef( String baseRef ) {
      this.baseRef = baseRef;
   }

   @Override
   public String toString() {
      return uri.toString();
   }
}
