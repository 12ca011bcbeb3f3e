// Stand-in for the HASP runtime's API version value (see Hasp).
package Aladdin;

public class HaspApiVersion {
   private final int major;
   private final int minor;
   private final int build;

   public HaspApiVersion( int major, int minor, int build ) {
      this.major = major;
      this.minor = minor;
      this.build = build;
   }

   public int majorVersion() {
      return major;
   }

   public int minorVersion() {
      return minor;
   }

   public int buildNumber() {
      return build;
   }
}
