package com.torlelin.image;

/**
 * The resources a controller hands on to a device when it is attached
 * (see UnsupportedDevice.attachController); nothing reads members from it yet.
 */
public class Resources {
}
