/*
 * Named regular expressions, compiled through CachedPattern, for parsing device output. They cover
 * display size fields, the minicap log confirming its servers started, ps lines for the minicap
 * process, a JSON rotation value and orientation monitor headers.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.CachedPattern;

import java.util.regex.Pattern;

enum MinicapPattern {
   DISPLAY_SIZE("init=\\d+x\\d+"),
   CUR_DISPLAY_SIZE("cur=\\d+x\\d+"),
   INIT_DISPLAY_SIZE("(init|base)=\\d+x\\d+"),
   DISPLAY_WIDTH("DisplayWidth=\\d+"),
   DISPLAY_HEIGHT("DisplayHeight=\\d+"),
   /**
    * Needs the JPG encoder allocation line followed by started-listening lines for both minicap
    * and minicap_config, each optionally followed by TRACE lines, up to the end of input.
    */
   SERVER_STARTED(".*\\r?\\nINFO: \\[[^\\]]+\\] \\(.*\\.cpp:\\d+\\) Allocating \\d+ " +
      "bytes for JPG encoder\\s*" + MinicapPattern.TRACE_INJECTION +
      serverStarted("minicap") + serverStarted("minicap_config") + "$"),
   /**
    * Group 1 captures the number after the shell user, the process id column of ps output; minicap
    * or minicap-nopie may carry a path.
    */
   GREP_MINICAP("shell\\s+(\\d+)\\s+\\d+\\s+\\d+\\s+\\d+\\s+[0-9a-zA-Z_\\-]+\\s+[0-9a-f]+\\s+" +
      "[A-Z]\\s+(.*\\/)?minicap(-nopie)?(\\s|$)"),
   GET_ROTATION(".*\"rotation\"\\s*:\\s*(\\d+).*"),
   /**
    * Matches a whole or partial header such as "*", "*12" or "*12*".
    */
   MONITOR_ORIENTATION_HEADER_OR_PART_OF_IT("^\\*\\d*(\\d\\*)?$"),
   /**
    * Group 1 captures the digits between asterisks, followed by P or L letters.
    */
   MONITOR_ORIENTATION_BEGINNING("^\\*(\\d+)\\*(P|L)+")
   ;

   private static final String TRACE_INJECTION = "(TRACE: \\[[^\\]]+\\] [^:]+:\\d+\\s+)*";
   private CachedPattern pattern;

   MinicapPattern(String pattern) {
      this.pattern = CachedPattern.of(pattern);
   }

   public Pattern getPattern() {
      return pattern.getPattern();
   }

   private static String serverStarted(String serverName) {
      return "INFO: \\[[^\\]]+\\] \\(.*\\.cpp:\\d+\\) Server '" + serverName + "' has started listening to " +
         "((its socket)|(port '\\d+'))\\.\\s*" + TRACE_INJECTION;
   }
}
