package com.torlelin.ios.simulator.json;

/**
 * One runtime (an OS version simulators run) of the "runtimes" section of "xcrun simctl list -j".
 */
public class ParsedSimRuntime {
   public String name;
   public String identifier;
   public String version;
   public String buildversion;
   public String availability;

   public String getName() {
      return name;
   }
}
