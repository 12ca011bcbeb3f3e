package com.torlelin.device.android;

/**
 * Empty marker class.
 */
class AndroidMarker
{
}
