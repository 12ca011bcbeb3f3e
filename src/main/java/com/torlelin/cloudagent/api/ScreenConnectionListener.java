package com.torlelin.cloudagent.api;

/**
 * Screen connection events on the cloud agent side, which the agent is told of when a client
 * starts or stops reading a device's screen.
 */
public interface ScreenConnectionListener {

   /** The service that supplies a device's screen images. */
   enum ScreenProviderServiceType {
      IOS_VALERIA,
      IOS_PALTIELX
   }

}
