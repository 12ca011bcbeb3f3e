/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torlelin.device;

class DeviceTypeSwitchMap3 {
}
