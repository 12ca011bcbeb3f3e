// Stand-in for the jsystem time helpers (library not served): the members the code calls.
package jsystem.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

   /** Local date and time of the given epoch millis, as yyyy-MM-dd_HH:mm:ss. */
   public static String convertLongToDateString( long millis ) {
      return new SimpleDateFormat( "yyyy-MM-dd_HH:mm:ss" ).format( new Date( millis ) );
   }
}
