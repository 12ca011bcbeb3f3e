package com.torlelin.device.ios.profile;

/**
 * No provisioning profile for the device is both a wildcard and free of a bundle prefix, as
 * signing without a prefix requires.
 */
public class NoWildcardAndNonPrefixedProfileAvailable extends RuntimeException {
   public NoWildcardAndNonPrefixedProfileAvailable() {
      super( "No wildcard provisioning profile without a bundle prefix is available for the device" );
   }
}
