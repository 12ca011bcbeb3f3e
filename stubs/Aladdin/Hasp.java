// Stand-in for the HASP / Sentinel dongle runtime (a native library that is not served).
// There is no dongle and no licence manager here: every login fails, every call reports
// HaspStatus.KEY_NOT_FOUND through getLastError(), and no data or session info is returned.
package Aladdin;

public class Hasp {
   public static final String HASP_SESSIONINFO = "<haspformat format=\"sessioninfo\"/>";

   private int lastError = HaspStatus.STATUS_OK;

   public Hasp( long featureId ) {
   }

   public int getLastError() {
      return lastError;
   }

   private void fail() {
      lastError = HaspStatus.KEY_NOT_FOUND;
   }

   /** Always fails: no key is attached. */
   public boolean login( String vendorCode ) {
      fail();
      return false;
   }

   /** Always fails: no key is attached. */
   public boolean loginScope( String scope, String vendorCode ) {
      fail();
      return false;
   }

   public boolean logout() {
      fail();
      return false;
   }

   public HaspApiVersion getVersion( String vendorCode ) {
      fail();
      return null;
   }

   public String getInfo( String scope, String format, String vendorCode ) {
      fail();
      return null;
   }

   public String getSessionInfo( String format ) {
      fail();
      return null;
   }

   public String update( String updateData ) {
      fail();
      return null;
   }

   /** Leaves the buffer untouched. */
   public void read( long fileId, int offset, byte[] data ) {
      fail();
   }

   public void write( long fileId, int offset, byte[] data ) {
      fail();
   }

   public HaspTime getRealTimeClock() {
      fail();
      return new HaspTime( 0L );
   }
}
