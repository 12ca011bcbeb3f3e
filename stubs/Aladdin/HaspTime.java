// Stand-in for the HASP runtime's clock value (see Hasp): holds the time it was given.
package Aladdin;

public class HaspTime {
   private final long time;

   public HaspTime( long time ) {
      this.time = time;
   }

   public long getHaspTime() {
      return time;
   }
}
