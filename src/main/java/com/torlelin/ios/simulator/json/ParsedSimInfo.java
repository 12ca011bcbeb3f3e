package com.torlelin.ios.simulator.json;

/**
 * One simulator device of the "devices" section of "xcrun simctl list -j".
 */
public class ParsedSimInfo {
   public String name;
   public String udid;
   public String state;
   /** "(available)" when the simulator can run. */
   public String availability;
   /** The key the device is listed under: the name of its runtime. */
   public String runtimeIdentifier;
   /** The version of its runtime, filled in when the runtime is matched. */
   public String runtimeVersion;
}
