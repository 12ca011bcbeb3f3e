/*
 * Stand-in for org.restlet.data.Preference (Restlet framework, not served by Maven Central):
 * one entry of an Accept-* header with its quality.
 */
package org.restlet.data;

public final class Preference<T> {
   private final T metadata;
   private final float quality;

   public Preference( T metadata ) {
      this( metadata, 1F );
   }

   public Preference( T metadata, float quality ) {
      this.metadata = metadata;
      this.quality = quality;
   }

   public T getMetadata() {
      return metadata;
   }

   public float getQuality() {
      return quality;
   }

   @Override
   public String toString() {
      return metadata + ";q=" + quality;
   }
}
