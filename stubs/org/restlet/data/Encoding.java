/*
 * Stand-in for org.restlet.data.Encoding (Restlet framework, not served by Maven Central):
 * a content coding of an HTTP entity, such as gzip.
 */
package org.restlet.data;

public final class Encoding {
   public static final Encoding GZIP = new Encoding( "gzip" );
   public static final Encoding IDENTITY = new Encoding( "identity" );

   private final String name;

   public Encoding( String name ) {
      this.name = name.trim().toLowerCase();
   }

   public static Encoding valueOf( String name ) {
      String n = name.trim().toLowerCase();
      if( n.equals( "x-gzip" ) ) {
         return GZIP;
      }
      for( Encoding e : new Encoding[]{ GZIP, IDENTITY } ) {
         if( e.name.equals( n ) ) {
            return e;
         }
      }
      return new Encoding( n );
   }

   public String getName() {
      return name;
   }

   @Override
   public boolean equals( Object o ) {
      return o instanceof Encoding && ( (Encoding) o ).name.equals( name );
   }

   @Override
   public int hashCode() {
      return name.hashCode();
   }
}
