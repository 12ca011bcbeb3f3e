// Stand-in for the Apple developer portal client (a sign-in service, not rebuilt): see AppleDeveloperPortalClient.
package xign.client.entity.identifiers;

/** An app ID of the team ("*" for the wildcard). */
public class ADPAppId {
   public String identifier;
   /** "ios", "mac", ... */
   public String appIdPlatform;
}
