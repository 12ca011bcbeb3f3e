// Stand-in for the Sentinel licence manager's admin API (native, not served). There is no
// licence manager here: connect and every request fail with the "key not found" status.
package SafeNet;

import Aladdin.HaspStatus;

public class AdminApi {
   private int lastError = HaspStatus.STATUS_OK;

   public AdminApi( String host, int port, String password ) {
   }

   public int connect() {
      lastError = HaspStatus.KEY_NOT_FOUND;
      return lastError;
   }

   public String setConfig( String config ) {
      lastError = HaspStatus.KEY_NOT_FOUND;
      return "";
   }

   public int getLastApiError() {
      return lastError;
   }

   public void dispose() {
   }
}
