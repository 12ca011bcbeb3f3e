// Stand-in for the Apple developer portal client library (a sign-in service to Apple's portal,
// not rebuilt here). Sign-in always refuses: create() throws AppleDeveloperPortalClientException,
// so no session, team or provider is ever handed out.
package xign.client;

import xign.client.entity.team.ADPTeam;
import xign.client.execption.AppleDeveloperPortalClientException;

public class AppleDeveloperPortalClient {
   private ADPTeam selectedTeam;

   /** Signs in to the portal: refused, the portal can't be reached from this build. */
   public static AppleDeveloperPortalClient create( String appleId, String password ) {
      throw new AppleDeveloperPortalClientException( "Sign-in to the Apple developer portal is not available for " + appleId );
   }

   public ADPTeam selectTeam( ADPTeam team ) {
      selectedTeam = team;
      return team;
   }

   public ADPTeam getSelectedTeam() {
      return selectedTeam;
   }

   /** The portal service of the given type for the selected team; none without a session. */
   public <T> T getProvider( Class<T> type ) {
      throw new AppleDeveloperPortalClientException( "client not connected" );
   }
}
