/*
 * Empty package-private class with no members and no behavior.
 */
package com.torlelin.device.ios;

class EmptyMarker {}
