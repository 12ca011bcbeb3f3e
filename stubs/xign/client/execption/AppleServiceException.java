// Stand-in for the Apple developer portal client (a sign-in service, not rebuilt): see AppleDeveloperPortalClient.
package xign.client.execption;

import java.util.List;
import java.util.Map;

/** Errors that the portal service reported, each a code with its message. */
public class AppleServiceException extends AppleDeveloperPortalClientException {
   private final List<Map.Entry<Integer, String>> serviceErrors;

   public AppleServiceException( String message, List<Map.Entry<Integer, String>> serviceErrors ) {
      super( message );
      this.serviceErrors = serviceErrors;
   }

   public List<Map.Entry<Integer, String>> getServiceErrors() {
      return serviceErrors;
   }

   public boolean hasError( int code ) {
      return serviceErrors.stream().anyMatch( e -> e.getKey() == code );
   }
}
