package com.torlelin.ios.simulator.json;

/**
 * One device type (a hardware model) of the "devicetypes" section of "xcrun simctl list -j".
 */
public class ParsedSimType {
   public String name;
   public String identifier;

   public String getIdentifier() {
      return identifier;
   }
}
