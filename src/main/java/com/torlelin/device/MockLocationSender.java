/*
 * Sets or clears a mock location on an Android device by starting a service with an am
 * startservice shell command. Both paths first allow mock locations and set the location
 * providers, wait 500 ms, and then pass the built command to controller.getPackagePath. To set a
 * location the network provider is turned off and GPS on; to clear it both are turned on. Any
 * failure is logged and rethrown as an InternalException with INTERNAL_ERROR, keeping the original
 * exception as its cause.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.GeoLocation;
import com.torlelin.utils.ThreadUtils;

import java.util.Locale;

/**
 * Sends mock locations to the device through the mock location service.
 *
 */
class MockLocationSender implements LocationController {
  final AbstractAndroidDevice controller;


  MockLocationSender(AbstractAndroidDevice controller) {
    this.controller = controller;
  }
  
  @Override
  public void setLocationListener(GeoLocation newLocation) {
    try {

      controller.allowMockLocation();
      controller.setFeature(LocationProvider.NETWORK, false);
      controller.setFeature(LocationProvider.GPS, true);
      ThreadUtils.sleep(500);
      // Locale.ROOT fixes the decimal point in %f, e.g. latitude 48.5 formats as 48.500000 and not
      // 48,500000 under a comma locale. Both coordinates travel as string extras (--es).
      String startServiceCmd = String.format(Locale.ROOT, "am startservice --user 0 -n com.data.locs/.MockLocationService  --es %s %s --es %s %f --es %s %f",
          "Action",
          "SetMockLocation",
          "IntentMockLatitude",
          newLocation.getLatitude(),
          "IntentMockLongitude",
          newLocation.getLongitude());
      controller.getPackagePath(startServiceCmd);
    } catch (Exception e) {
      AbstractDevice._log.error("Internal exception: ", e);
      throw new InternalException(e, "Failed to send a mock location ", InternalException.INTERNAL_ERROR);
    }
  }

  @Override
  public void clearLocation() {
    try {
      controller.allowMockLocation();
      controller.setFeature(LocationProvider.NETWORK, true);
      controller.setFeature(LocationProvider.GPS, true);
      ThreadUtils.sleep(500);
      // Only fixed words are formatted here, so no locale is needed.
      String startServiceCmd = String.format("am startservice --user 0 -n com.data.locs/.MockLocationService --es %s %s",
          "Action",
          "ClearMockLocation");
      controller.getPackagePath(startServiceCmd);
    } catch (Exception e) {
      AbstractDevice._log.error("Internal exception: ", e);
      throw new InternalException(e, "Failed to send clear location ", InternalException.INTERNAL_ERROR);

    }
  }
}
