// Stand-in for the Apple developer portal client (a sign-in service, not rebuilt): see AppleDeveloperPortalClient.
package xign.client.entity.team;

import java.util.ArrayList;
import java.util.List;

/** A team of the signed-in Apple ID, with its program memberships. */
public class ADPTeam {
   public static class Membership {
      /** The program's name. */
      public String name;
      /** "ios", "mac", ... */
      public String platform;
   }

   public static class TeamMember {
      public String firstName;
   }

   public String teamId;
   public String name;
   public List<Membership> memberships = new ArrayList<>();
   public TeamMember currentTeamMember;

   /** A team with no paid program membership. */
   public boolean isFreeProvisioningProgram() {
      return memberships.isEmpty();
   }

   public Membership bestMembership() {
      return memberships.stream().filter( m -> "ios".equals( m.platform ) ).findFirst()
         .orElse( memberships.isEmpty() ? null : memberships.get( 0 ) );
   }

   @Override
   public String toString() {
      return "{\"teamId\":\"" + teamId + "\",\"name\":\"" + name + "\",\"free\":" + isFreeProvisioningProgram() + "}";
   }
}
