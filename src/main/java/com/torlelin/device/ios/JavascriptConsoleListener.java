package com.torlelin.device.ios;

/**
 * A screen segment of an iOS screen stream, as IosScreenSegmentInfo holds them.
 */
public class JavascriptConsoleListener {
}
