// Stand-in for the Apple developer portal client (a sign-in service, not rebuilt): see AppleDeveloperPortalClient.
package xign.client.entity.device;

/** A device registered to the team. */
public class ADPDevice {
   /** The UDID. */
   public String deviceNumber;
   public String name;
}
