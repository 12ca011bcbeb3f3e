/*
 * Stand-in for org.restlet.Message (Restlet framework, not served by Maven Central): what a
 * request and a response share, the entity and the attributes.
 */
package org.restlet;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

public abstract class Message {
   private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
   private Representation entity;

   public Map<String, Object> getAttributes() {
      return attributes;
   }

   public Representation getEntity() {
      return entity;
   }

   public void setEntity( Representation entity ) {
      this.entity = entity;
   }

   /** The entity as text, or null when there is none or it can't be read. */
   public String getEntityAsText() {
      if( entity == null ) {
         return null;
      }
      try {
         String text = entity.getText();
         // A stream can be read once: keep the text so a second call gets it too.
         if( !( entity instanceof StringRepresentation ) ) {
            StringRepresentation copy = new StringRepresentation( text, entity.getMediaType() );
            copy.setCharacterSet( entity.getCharacterSet() );
            entity = copy;
         }
         return text;
      } catch( IOException e ) {
         return null;
      }
   }
}
