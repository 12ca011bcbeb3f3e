/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.torlelin.device.ios;

class EmptyHolder {
}
