// Stand-in for the Apple developer portal client (a sign-in service, not rebuilt): see AppleDeveloperPortalClient.
package xign.client.entity.team;

import java.util.List;

public interface TeamProvider {
   List<ADPTeam> listTeams();
}
