/*
 * Device controller contract for setting a geo location and clearing it.
 */
package com.torlelin.device;

public interface LocationController extends DeviceController {
    public void setLocationListener(com.torlelin.utils.GeoLocation location);

    public void clearLocation();

}
