/*
 * Stand-in for org.restlet.resource.Finder (Restlet framework, not served by Maven Central): a
 * restlet that makes a new instance of its target ServerResource class for each request and lets
 * it handle the request.
 */
package org.restlet.resource;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

public class Finder extends Restlet {
   private Class<? extends ServerResource> targetClass;

   public Finder() {
      this( null );
   }

   public Finder( Context context ) {
      this( context, null );
   }

   public Finder( Context context, Class<? extends ServerResource> targetClass ) {
      super( context );
      this.targetClass = targetClass;
   }

   public Class<? extends ServerResource> getTargetClass() {
      return targetClass;
   }

   public void setTargetClass( Class<? extends ServerResource> targetClass ) {
      this.targetClass = targetClass;
   }

   public ServerResource create( Request request, Response response ) {
      if( targetClass == null ) {
         return null;
      }
      try {
         return targetClass.getDeclaredConstructor().newInstance();
      } catch( ReflectiveOperationException e ) {
         throw new IllegalStateException( "Could not create " + targetClass.getName(), e );
      }
   }

   @Override
   public void handle( Request request, Response response ) {
      super.handle( request, response );
      ServerResource resource = create( request, response );
      if( resource == null ) {
         response.setStatus( Status.CLIENT_ERROR_NOT_FOUND );
         return;
      }
      resource.init( getContext(), request, response );
      Representation result = resource.handle();
      if( result != null ) {
         response.setEntity( result );
      }
   }
}
