// Stand-in for the Apple developer portal client (a sign-in service, not rebuilt): see AppleDeveloperPortalClient.
package xign.client.entity.identifiers;

import java.util.List;

public interface AppIdProvider {
   List<ADPAppId> listAppIds();

   ADPAppId addAppId( boolean wildcard, String identifier, String name );
}
