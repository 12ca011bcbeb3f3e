/*
 * Stand-in for org.restlet.Response (Restlet framework, not served by Maven Central): the answer
 * a restlet gives to a request (status and entity); it starts as 200 OK with no entity.
 */
package org.restlet;

import org.restlet.data.Status;

public class Response extends Message {
   private Status status = Status.SUCCESS_OK;

   public Response( Request request ) {
   }

   public Status getStatus() {
      return status;
   }

   public void setStatus( Status status ) {
      this.status = status;
   }
}
