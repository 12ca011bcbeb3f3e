// Stand-in for the Apple developer portal client (a sign-in service, not rebuilt): see AppleDeveloperPortalClient.
package xign.client.execption;

/** A failure of a portal call; "client not connected" when there is no session. */
public class AppleDeveloperPortalClientException extends RuntimeException {
   public AppleDeveloperPortalClientException( String message ) {
      super( message );
   }
}
