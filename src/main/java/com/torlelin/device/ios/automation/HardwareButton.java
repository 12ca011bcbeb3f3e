package com.torlelin.device.ios.automation;

/**
 * A hardware button that the XC automation can press, by its name in the device_event command.
 */
enum HardwareButton {
   UP, DOWN
}
