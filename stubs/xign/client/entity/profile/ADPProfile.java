// Stand-in for the Apple developer portal client (a sign-in service, not rebuilt): see AppleDeveloperPortalClient.
package xign.client.entity.profile;

/** A provisioning profile: its UUID and the signed .mobileprovision content. */
public class ADPProfile {
   public String UUID;
   public byte[] encodedProfile;
}
