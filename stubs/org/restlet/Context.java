/*
 * Stand-in for org.restlet.Context (Restlet framework, not served by Maven Central): the
 * attributes shared by the restlets of one application; a child context starts from a copy.
 */
package org.restlet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Context {
   private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

   public Context() {
   }

   public Context createChildContext() {
      Context child = new Context();
      child.attributes.putAll( attributes );
      return child;
   }

   public Map<String, Object> getAttributes() {
      return attributes;
   }
}
