// Stand-in for the Apple developer portal client (a sign-in service, not rebuilt): see AppleDeveloperPortalClient.
package xign.client.entity.profile;

import xign.client.entity.identifiers.ADPAppId;

public interface ProfileProvider {
   ADPProfile downloadTeamProvisioningProfile( ADPAppId appId );
}
