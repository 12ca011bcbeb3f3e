/*
 * Stand-in for org.restlet.data.Method (Restlet framework, not served by Maven Central):
 * the HTTP method of a request.
 */
package org.restlet.data;

public final class Method {
   public static final Method HEAD = new Method( "HEAD" );

   private final String name;

   public Method( String name ) {
      this.name = name;
   }

   public static Method valueOf( String name ) {
      return new Method( name.toUpperCase() );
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
