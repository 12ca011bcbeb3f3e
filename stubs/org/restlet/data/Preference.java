/*
 * Stand-in for org.restlet.data.Preference (Restlet framework, not served by Maven Central):
 * one entry of an Accept-* header.
 */
package org.restlet.data;

public final class Preference<T> {
   private final T metadata;

   public Preference( T metadata ) {
      this.metadata = metadata;
   }

   public T getMetadata() {
      return metadata;
   }
}
