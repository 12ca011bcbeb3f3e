// Stand-in for the HASP runtime's status codes (see Hasp): only the codes the stand-in reports.
package Aladdin;

public class HaspStatus {
   public static final int STATUS_OK = 0;
   public static final int KEY_NOT_FOUND = 18;
}
