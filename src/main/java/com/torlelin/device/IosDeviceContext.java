package com.torlelin.device;

/**
 * The per-device context an iOS device may keep; AbstractIosDevice declares a field of this type
 * and nothing reads it yet, so the class has no members.
 */
public class IosDeviceContext {
}
