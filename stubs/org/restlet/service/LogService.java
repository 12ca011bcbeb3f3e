/*
 * Stand-in for org.restlet.service.LogService (Restlet framework, not served by Maven Central):
 * decides whether a request goes to the access log (java.util.logging, logger "org.restlet").
 */
package org.restlet.service;

import java.util.logging.Logger;

import org.restlet.Request;
import org.restlet.Response;

public class LogService {
   private static final Logger ACCESS = Logger.getLogger( "org.restlet" );

   public boolean isLoggable( Request request ) {
      return true;
   }

   /** Writes one access line for a handled request, when isLoggable allows it. */
   public void log( Request request, Response response, long millis ) {
      if( isLoggable( request ) ) {
         ACCESS.info( request.getClientInfo().getAddress() + " " + request.getMethod() + " " + request.getResourceRef()
               + " " + response.getStatus().getCode() + " " + millis + "ms" );
      }
   }
}
