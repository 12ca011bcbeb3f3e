package com.torlelin.image;

/**
 * The capabilities a device controller reports for a device (see DeviceControl.getCapabilities),
 * and that are handed on when a controller is attached.
 */
public class DeviceCapabilities {
}
