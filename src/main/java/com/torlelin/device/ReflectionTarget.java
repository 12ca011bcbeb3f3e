package com.torlelin.device;

/**
 * The class whose non-public methods DumpReflectionUtils' developer main prints; point it at the
 * class to inspect by extending that class.
 */
class ReflectionTarget {
}
