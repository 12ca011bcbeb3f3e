/*
 * Stand-in for org.restlet.Response (Restlet framework, not served by Maven Central): the answer
 * a restlet gives to a request (status and entity); it starts as 200 OK with no entity.
 */
package org.restlet;

import org.restlet.data.Status;

public class Response extends Message {
   private final Request request;
   private Status status = Status.SUCCESS_OK;

   public Response( Request request ) {
      this.request = request;
   }

   public Request getRequest() {
      return request;
   }

   public Status getStatus() {
      return status;
   }

   public void setStatus( Status status ) {
      this.status = status;
   }

   public void setStatus( Status status, String description ) {
      this.status = new Status( status, description );
   }

   public void setStatus( Status status, Throwable throwable ) {
      this.status = new Status( status, throwable == null ? null : throwable.getMessage() );
   }
}
