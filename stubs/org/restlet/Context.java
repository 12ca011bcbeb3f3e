/*
 * Stand-in for org.restlet.Context (Restlet framework, not served by Maven Central): the
 * context of the restlets of one application. It holds nothing that is read here, so a child
 * context is a new, empty one.
 */
package org.restlet;

public class Context {
   public Context() {
   }

   public Context createChildContext() {
      return new Context();
   }
}
