/*
 * Stand-in for org.restlet.data.Method (Restlet framework, not served by Maven Central):
 * the HTTP method of a request.
 */
package org.restlet.data;

public final class Method {
   public static final Method GET = new Method( "GET" );
   public static final Method POST = new Method( "POST" );
   public static final Method PUT = new Method( "PUT" );
   public static final Method DELETE = new Method( "DELETE" );
   public static final Method HEAD = new Method( "HEAD" );
   public static final Method OPTIONS = new Method( "OPTIONS" );

   private final String name;

   public Method( String name ) {
      this.name = name;
   }

   public static Method valueOf( String name ) {
      String n = name.toUpperCase();
      for( Method m : new Method[]{ GET, POST, PUT, DELETE, HEAD, OPTIONS } ) {
         if( m.name.equals( n ) ) {
            return m;
         }
      }
      return new Method( n );
   }

   public String getName() {
      return name;
   }

   @Override
   public boolean equals( Object o ) {
      return o instanceof Method && ( (Method) o ).name.equals( name );
   }

   @Override
   public int hashCode() {
      return name.hashCode();
   }

   @Override
   public String toString() {
      return name;
   }
}
