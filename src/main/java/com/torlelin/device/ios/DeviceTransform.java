package com.torlelin.device.ios;

import com.torlelin.device.ios.usbmux.BridgePort;

/**
 * Maps a well-known device port to the bridge port that reaches it for one device (a simulator
 * substitutes its own local ports).
 */
public interface DeviceTransform {
   BridgePort transform( BridgePort port );
}
