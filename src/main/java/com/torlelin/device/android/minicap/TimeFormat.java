package com.torlelin.device.android.minicap;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Formats the current time of day with milliseconds. */
public class TimeFormat {
   /**
    * SimpleDateFormat is not thread-safe, and this instance is shared by all callers.
    */
   private static final SimpleDateFormat dateFormat =
      new SimpleDateFormat("HH:mm:ss.SSS");

   public static String now() {
      return dateFormat.format(new Date());
   }
}
