/*
 * Supplies an Orientation value through getDevice.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.Orientation;

interface DeviceSupplier {
   Orientation getDevice();
}
