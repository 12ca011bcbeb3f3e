/*
 * Stand-in for org.restlet.Request (Restlet framework, not served by Maven Central): an HTTP
 * request as the restlets see it (method, URI, entity, client info and routing attributes).
 */
package org.restlet;

import org.restlet.data.ClientInfo;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;

public class Request extends Message {
   private final Method method;
   private final Reference resourceRef;
   private final ClientInfo clientInfo = new ClientInfo();

   public Request( Method method, Reference resourceRef, Representation entity ) {
      this.method = method;
      this.resourceRef = resourceRef;
      setEntity( entity );
   }

   public Method getMethod() {
      return method;
   }

   public Reference getResourceRef() {
      return resourceRef;
   }

   public ClientInfo getClientInfo() {
      return clientInfo;
   }
}
