/*
 * Stand-in for org.restlet.resource.ServerResource (Restlet framework, not served by Maven
 * Central): a resource made for one request; handle() calls get(), post(), put() or delete()
 * after the request's method, which answer 405 until a subclass overrides them.
 */
package org.restlet.resource;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

public abstract class ServerResource {
   private Context context;
   private Request request;
   private Response response;

   public void init( Context context, Request request, Response response ) {
      this.context = context;
      this.request = request;
      this.response = response;
   }

   public Context getContext() {
      return context;
   }

   public Request getRequest() {
      return request;
   }

   public Response getResponse() {
      return response;
   }

   public Representation handle() {
      Method m = request.getMethod();
      if( Method.GET.equals( m ) ) {
         return get();
      } else if( Method.POST.equals( m ) ) {
         return post( request.getEntity() );
      } else if( Method.PUT.equals( m ) ) {
         return put( request.getEntity() );
      } else if( Method.DELETE.equals( m ) ) {
         return delete();
      }
      return notAllowed();
   }

   private Representation notAllowed() {
      response.setStatus( Status.CLIENT_ERROR_METHOD_NOT_ALLOWED );
      return null;
   }

   protected Representation get() {
      return notAllowed();
   }

   protected Representation post( Representation entity ) {
      return notAllowed();
   }

   protected Representation put( Representation entity ) {
      return notAllowed();
   }

   protected Representation delete() {
      return notAllowed();
   }
}
